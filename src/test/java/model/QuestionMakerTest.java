/*
 * Checks question generation for each grade. Each batch has ten questions with four options, and
 * the correct option matches the evaluated expression. Every expression is written to text files
 * under questions/<email>, and a second batch for the same email repeats none of the first. Each
 * grade's evaluator is also pinned on one known expression, and primary answers must never be
 * negative. The email's folder is cleared before generating so earlier runs do not affect the
 * checks.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class QuestionMakerTest {
    private static double evaluate(String expression, Grade grade) throws Exception {
        // evaluateExpression is private, so it is looked up by name and parameter types and made
        // accessible.
        Method m = QuestionMaker.class.getDeclaredMethod("evaluateExpression", String.class, Grade.class);
        m.setAccessible(true);
        return (double) m.invoke(new QuestionMaker(), expression, grade);
    }

    private static List<Question> make(Grade grade, int count, String email) {
        return new QuestionMaker().makeQuestions(grade, count, email);
    }

    private static Set<String> expressions(List<Question> questions) {
        return questions.stream().map(Question::expression).collect(Collectors.toSet());
    }

    private static void clear(String email) throws Exception {
        Path dir = Path.of("questions", email);
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Files.walk yields a directory before its contents; reverse order deletes the
                // files first, so each directory is empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    private static String saved(String email) throws Exception {
        StringBuilder text = new StringBuilder();
        try (Stream<Path> files = Files.list(Path.of("questions", email))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                assertTrue(file.toString().endsWith(".txt"));
                // A newline follows each file's text, so the last line of a file still ends in a
                // newline for the contains check below.
                text.append(Files.readString(file)).append('\n');
            }
        }
        return text.toString();
    }

    @Test
    void makesSavedFourOptionQuestionsThatAreNotRepeated() throws Exception {
        for (Grade grade : Grade.values()) {
            String email = grade + "@qq.com";
            clear(email);
            List<Question> first = make(grade, 10, email);
            assertEquals(10, first.size());
            for (Question q : first) {
                assertEquals(4, q.options().length);
                // For example, correctAnswer 2 with value 14.0 gives the expected option text C.
                // 14.00.
                String expected = String.format("%c. %.2f", (char) ('A' + q.correctAnswer()),
                        evaluate(q.expression(), grade));
                assertEquals(expected, q.options()[q.correctAnswer()], q.expression());
                assertTrue(saved(email).contains(". " + q.expression() + "\n"), q.expression());
            }

            // The folder is not cleared between batches, and the second batch must share no
            // expression with the first.
            Set<String> repeated = new HashSet<>(expressions(make(grade, 10, email)));
            repeated.retainAll(expressions(first));
            assertTrue(repeated.isEmpty(), repeated.toString());
        }
    }

    @Test
    void knownExpressionsOfEachGradeGiveTheirValues() throws Exception {
        assertEquals(14.0, evaluate("( 3 + 5 ) * 2 - 4 / 2", Grade.primary), 1e-9);
        assertEquals(13.0, evaluate("√16 + 3^2 * (5 - 4)", Grade.middle), 1e-9);
        // Angles are in degrees: 0.5 + 0.5 * 1 gives 1.0.
        assertEquals(1.0, evaluate("sin(30) + cos(60) * tan(45)", Grade.high), 1e-9);
    }

    @Test
    void primaryAnswersAreNeverNegative() throws Exception {
        clear("positive@qq.com");
        for (Question q : make(Grade.primary, 30, "positive@qq.com")) {
            assertFalse(evaluate(q.expression(), Grade.primary) < 0, q.expression());
        }
    }
}
