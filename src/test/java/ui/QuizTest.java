/*
 * Runs quizzes through the windows. The grade chosen in the selection frame, not the registered
 * one, decides the questions, together with the spinner count. The questions are read from the
 * quiz's private list by reflection. Submitting with nothing selected is refused. Answering all
 * ten middle-grade questions with seven right yields a score of 70 and a way back to grade
 * selection for the same grade.
 */
package ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import model.Grade;
import model.Question;

class QuizTest {
    @BeforeEach
    @AfterEach
    void reset() throws Exception {
        Gui.reset();
    }

    @SuppressWarnings("unchecked")
    private static List<Question> questions(QuizFrame quiz) throws Exception {
        Field field = QuizFrame.class.getDeclaredField("questions");
        field.setAccessible(true);
        return (List<Question>) field.get(quiz);
    }

    @Test
    void chosenGradeAndCountMakeTheQuiz() throws Exception {
        GradeSelectionFrame frame = Gui.logIn("anna@qq.com", "Abc123", Grade.primary, "anna");
        Gui.run(() -> Gui.all(frame, JComboBox.class).get(0).setSelectedItem("高中"));
        assertTrue(Gui.hasLabel(frame, "当前年级: 高中"));
        Gui.run(() -> Gui.all(frame, JSpinner.class).get(0).setValue(12));
        Gui.click(Gui.button(frame, "开始答题"));

        QuizFrame quiz = Gui.window(QuizFrame.class);
        List<Question> questions = questions(quiz);
        assertEquals(12, questions.size());
        for (Question q : questions) {
            // Every high-school question is expected to contain a sin, cos or tan call with an
            // integer argument.
            assertTrue(q.expression().matches(".*(sin|cos|tan)\\(\\d+\\).*"), q.expression());
        }

        Gui.click(Gui.button(quiz, "提交答案"));
        assertEquals("请选择一个答案", Gui.answer());
        assertTrue(Gui.hasLabel(quiz, "第 1/12 题"));
    }

    @Test
    void answeringEveryQuestionShowsTheResult() throws Exception {
        GradeSelectionFrame frame = Gui.logIn("anna@qq.com", "Abc123", Grade.middle, "anna");
        Gui.click(Gui.button(frame, "开始答题"));
        QuizFrame quiz = Gui.window(QuizFrame.class);
        List<Question> questions = questions(quiz);
        // The spinner was left untouched, so ten is its starting count.
        assertEquals(10, questions.size());

        for (int i = 0; i < questions.size(); i++) {
            int right = questions.get(i).correctAnswer();
            // (right + 1) % 4 always names a different option; for right 3 it picks 0.
            int chosen = i < 7 ? right : (right + 1) % 4;
            // The radio button's index is taken to match the option index of the question.
            Gui.run(() -> Gui.all(quiz, JRadioButton.class).get(chosen).setSelected(true));
            Gui.click(Gui.button(quiz, "提交答案"));
        }

        ResultFrame result = Gui.window(ResultFrame.class);
        assertTrue(Gui.hasLabel(result, "得分: 70"));
        assertTrue(Gui.hasLabel(result, "答对 7/10 题"));
        Gui.click(Gui.button(result, "继续答题"));
        GradeSelectionFrame again = Gui.window(GradeSelectionFrame.class);
        assertTrue(Gui.hasLabel(again, "当前年级: 初中"));
        // Continuing must also dispose the result window.
        Gui.closed(result);
    }
}
