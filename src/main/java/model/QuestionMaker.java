/*
 * Turns a grade and a count into multiple-choice arithmetic questions and keeps a per-user history
 * on disk so expressions are not repeated across runs. makeQuestions picks a Student subclass for
 * the grade, loads every expression already saved under questions/<email>, then draws up to 100
 * expressions, skipping repeats and evaluating the rest with a recursive-descent parser after
 * grade-specific rewriting. Each evaluated expression becomes a Question with four two-decimal
 * options, one of them the exact result. The new expressions from the call are then written to a
 * fresh timestamped .txt file in that directory, in the format loadQuestions reads back.
 */
package model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * A question maker
 */
public class QuestionMaker {
    /**
     * Limits attempts, not successes: a call can return fewer than sum questions when repeats or
     * evaluation failures use up the 100 tries.
     */
    private static final int MAX_ATTEMPTS = 100;
    private static final String QUESTIONS_DIR = "questions";
    private static final String FILE_SEPARATOR = File.separator;
    private static final int OPTION_COUNT = 4;

    /**
     * Replaced on each makeQuestions call, so the generator and its Random are rebuilt every time.
     */
    private Student student;
    private final Random random = new Random();

    /**
     * 生成指定数量的问题
     * @param grade 用户的年级
     * @param sum 生成的题目数量
     * @param email 用户的 email，将作为用户目录名
     * @return 问题列表
     */
    public List<Question> makeQuestions(Grade grade, int sum, String email) {
        initializeStudent(grade, email);
        List<Question> questions = new ArrayList<>();
        Set<String> existingQuestions = loadQuestions(email);
        Set<String> currentQuestions = new HashSet<>();

        // Stops at whichever comes first, sum accepted questions or MAX_ATTEMPTS draws; with sum
        // of zero or less the loop does not run.
        for (int attempt = 0; questions.size() < sum && attempt < MAX_ATTEMPTS; attempt++) {
            String expression = student.makeOneQuestion();
            if (isUniqueExpression(expression, existingQuestions, currentQuestions)) {
                tryAddQuestion(expression, grade, questions, existingQuestions, currentQuestions);
            }
        }

        // Runs even when nothing new was made, leaving an empty file; because the list is copied
        // from a HashSet, the numbering in the file does not follow the order of the returned
        // questions.
        saveQuestions(email, new ArrayList<>(currentQuestions));
        return questions;
    }

    private void initializeStudent(Grade grade, String email) {
        String path = QUESTIONS_DIR + FILE_SEPARATOR + email;
        switch (grade) {
            case primary:
                student = new PrimaryMaker("primary", "", path);
                break;
            case middle:
                student = new MiddleMaker("middle", "", path);
                break;
            case high:
                student = new HighMaker("high", "", path);
                break;
            default:
                throw new IllegalArgumentException("Unknown grade: " + grade);
        }
    }

    private boolean isUniqueExpression(String expression, Set<String> existingQuestions, Set<String> currentQuestions) {
        // Tests both the saved history and this call's batch; tryAddQuestion adds each accepted
        // expression to both sets, so within one call the two checks overlap.
        return !existingQuestions.contains(expression) && !currentQuestions.contains(expression);
    }

    private void tryAddQuestion(String expression, Grade grade, List<Question> questions, 
                              Set<String> existingQuestions, Set<String> currentQuestions) {
        // Any exception from evaluation, such as an unknown function or an unexpected character,
        // drops the expression silently; it is added to neither set, so the attempt is spent and
        // nothing is recorded.
        try {
            double result = evaluateExpression(expression, grade);
            Question question = createQuestion(expression, result);
            questions.add(question);
            existingQuestions.add(expression);
            currentQuestions.add(expression);
        } catch (Exception e) {
        }
    }

    private double evaluateExpression(String expression, Grade grade) {
        String processedExpression = preprocessExpression(expression, grade);
        return parseAndEvaluate(processedExpression);
    }

    private String preprocessExpression(String expression, Grade grade) {
        // Spaces are removed first so the grade patterns see "sin(30)" and "5^2" as contiguous
        // text; primary expressions reach the parser with only this change.
        String result = expression.replace(" ", "");
        
        if (grade == Grade.middle) {
            result = preprocessMiddleSchoolExpression(result);
        } else if (grade == Grade.high) {
            result = preprocessHighSchoolExpression(result);
        }
        
        return result;
    }

    private String preprocessMiddleSchoolExpression(String expression) {
        // Handles a bracketed number squared, "(7)^2" to "(7*7)", which the next pattern misses
        // because ')' stands before '^'. Each square becomes a bracketed product so it binds
        // tighter than its neighbours: "3*5^2" becomes "3*(5*5)" = 75.
        String result = expression.replaceAll("\\((\\d+)\\)\\^2", "($1*$1)");
        result = result.replaceAll("(\\d+)\\^2", "($1*$1)");
        // "√16" becomes "Math.sqrt(16)", which the parser reads as a function name because it
        // starts with an uppercase letter.
        result = result.replaceAll("√(\\d+)", "Math.sqrt($1)");
        return result;
    }

    private String preprocessHighSchoolExpression(String expression) {
        // Arguments are treated as degrees: sin(30) becomes Math.sin(Math.toRadians(30)), a nested
        // call the parser resolves innermost first, giving 0.5.
        String result = expression.replaceAll("sin\\((\\d+)\\)", "Math.sin(Math.toRadians($1))");
        result = result.replaceAll("cos\\((\\d+)\\)", "Math.cos(Math.toRadians($1))");
        result = result.replaceAll("tan\\((\\d+)\\)", "Math.tan(Math.toRadians($1))");
        return result;
    }

    /**
     * 解析并计算表达式
     * @param expression 表达式
     */
    private double parseAndEvaluate(String expression) {
        return new ExpressionParser(expression).parse();
    }

    /**
     * 处理表达式内的的不同计算规则
     */
    private static class ExpressionParser {
        /**
         * Recursive-descent evaluator: parseExpression handles + and -, parseTerm handles * and /,
         * and parseFactor handles signs, brackets, numbers and functions, so * binds tighter and
         * each level loops left to right. pos and ch form a one-character cursor moved by
         * nextChar.
         */
        private final String expression;
        /**
         * Starts before the first character; parse calls nextChar once to load ch.
         */
        private int pos = -1;
        /**
         * Holds the current character, or -1 once pos passes the end.
         */
        private int ch;

        ExpressionParser(String expression) {
            this.expression = expression;
        }

        double parse() {
            nextChar();
            double result = parseExpression();
            // Rejects text the grammar did not consume; "5)" stops after 5 with ch at ')' and
            // throws here.
            if (pos < expression.length()) throw new RuntimeException("Unexpected: " + (char)ch);
            return result;
        }

        private void nextChar() {
            ch = (++pos < expression.length()) ? expression.charAt(pos) : -1;
        }

        /**
         * Skips spaces, then consumes ch only if it matches; callers use the boolean to pick a
         * branch.
         */
        private boolean eat(int charToEat) {
            while (ch == ' ') nextChar();
            if (ch == charToEat) {
                nextChar();
                return true;
            }
            return false;
        }

        private double parseExpression() {
            double x = parseTerm();
            while (true) {
                if (eat('+')) x += parseTerm();
                else if (eat('-')) x -= parseTerm();
                else return x;
            }
        }

        private double parseTerm() {
            double x = parseFactor();
            while (true) {
                if (eat('*')) x *= parseFactor();
                else if (eat('/')) x /= parseFactor();
                else return x;
            }
        }

        private double parseFactor() {
            // Unary signs recurse, so "--3" evaluates to 3.
            if (eat('+')) return parseFactor();
            if (eat('-')) return -parseFactor();

            double x;
            // The eat calls above have already skipped spaces, so startPos is the factor's first
            // character, which the number and function branches use to cut their text out with
            // substring.
            int startPos = this.pos;
            if (eat('(')) {
                x = parseParenthesizedExpression();
            } else if (isDigit()) {
                x = parseNumber(startPos);
            } else if (isUpperCaseLetter()) {
                x = parseMathFunction(startPos);
            } else if (isLowerCaseLetter()) {
                x = parseCustomFunction(startPos);
            } else {
                throw new RuntimeException("Unexpected: " + (char)ch);
            }

            return x;
        }

        private boolean isDigit() {
            return (ch >= '0' && ch <= '9') || ch == '.';
        }

        private boolean isUpperCaseLetter() {
            return ch >= 'A' && ch <= 'Z';
        }

        private boolean isLowerCaseLetter() {
            return ch >= 'a' && ch <= 'z';
        }

        private double parseParenthesizedExpression() {
            double x = parseExpression();
            eat(')');
            return x;
        }

        private double parseNumber(int startPos) {
            while (isDigit()) nextChar();
            return Double.parseDouble(expression.substring(startPos, this.pos));
        }

        /**
         * Reads letters and dots as one name, such as "Math.sqrt", then evaluates the bracketed
         * argument, so Math.sqrt(16) gives 4.
         */
        private double parseMathFunction(int startPos) {
            while ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || ch == '.') nextChar();
            String func = expression.substring(startPos, this.pos);
            eat('(');
            double x = parseExpression();
            eat(')');
            return applyMathFunction(func, x);
        }

        /**
         * Lowercase names take the next factor as their argument, so brackets are optional:
         * "sqrt16" and "sqrt(16)" both give 4.
         */
        private double parseCustomFunction(int startPos) {
            while (ch >= 'a' && ch <= 'z') nextChar();
            String function = expression.substring(startPos, this.pos);
            double x = parseFactor();
            return applyCustomFunction(function, x);
        }

        private double applyMathFunction(String func, double value) {
            switch (func) {
                case "Math.sqrt": return Math.sqrt(value);
                case "Math.sin": return Math.sin(value);
                case "Math.cos": return Math.cos(value);
                case "Math.tan": return Math.tan(value);
                // Needed for the inner call produced by the high-grade rewrite.
                case "Math.toRadians": return Math.toRadians(value);  
                default: throw new RuntimeException("Unknown function: " + func);
            }
        }

        private double applyCustomFunction(String function, double value) {
            switch (function) {
                case "sqrt": return Math.sqrt(value);
                case "sin": return Math.sin(value);
                case "cos": return Math.cos(value);
                case "tan": return Math.tan(value);
                default: throw new RuntimeException("Unknown function: " + function);
            }
        }
    }

    /**
     * 创建问题对象
     * @param expression 表达式
     * @param result 表达式计算结果
     */
    private Question createQuestion(String expression, double result) {
        // The prompt shows the expression as generated, not the rewritten form used for
        // evaluation.
        String text = "计算： " + expression + " = ? ";
        double[] options = generateOptions(result);
        // The exact result overwrites one random slot after the distractors are made, so
        // correctAnswer holds that slot's index, 0 to 3.
        int correctIndex = random.nextInt(OPTION_COUNT);
        options[correctIndex] = result;
        String[] optionStrings = formatOptions(options);
        return new Question(expression, text, optionStrings, correctIndex);
    }

    private double[] generateOptions(double correctAnswer) {
        double[] options = new double[OPTION_COUNT];
        for (int i = 0; i < OPTION_COUNT; i++) {
            // Offsets fall in [-10, 10); any closer than 1 to zero is replaced by 5 or -5, so with
            // a result of 12 an offset of 0.4 becomes 5 and prints as 17.00.
            double offset = random.nextDouble() * 20 - 10;
            if (Math.abs(offset) < 1) offset = random.nextBoolean() ? 5 : -5;
            options[i] = correctAnswer + offset;
        }
        return options;
    }

    private String[] formatOptions(double[] options) {
        String[] optionStrings = new String[OPTION_COUNT];
        for (int i = 0; i < OPTION_COUNT; i++) {
            // Labels run from 'A', as in "B. 17.00"; with two decimals a result like 1/3 shows as
            // 0.33.
            optionStrings[i] = String.format("%c. %.2f", (char) ('A' + i), options[i]);
        }
        return optionStrings;
    }

    /**
     * 加载所有问题
     * @param email 用户的 email
     */
    private Set<String> loadQuestions(String email) {
        Set<String> questions = new HashSet<>();
        File userDir = getUserDirectory(email);
        
        // No directory means no history, so every generated expression counts as new.
        if (!userDir.exists() || !userDir.isDirectory()) return questions;
        
        File[] files = userDir.listFiles((dir, name) -> name.endsWith(".txt"));
        // listFiles returns null when the directory cannot be read.
        if (files == null) return questions;
        
        for (File file : files) {
            loadQuestionsFromFile(file, questions);
        }
        return questions;
    }

    private void loadQuestionsFromFile(File file, Set<String> questions) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String question = extractQuestion(line);
                if (question != null) {
                    questions.add(question);
                }
            }
        } catch (IOException e) {
            // A failed file is reported and skipped; expressions from other files still load.
            System.err.println("读取文件失败: " + e.getMessage());
        }
    }

    private String extractQuestion(String line) {
        line = line.trim();
        // Only lines such as "3. 12 + 5" match, and the text after the first '.' is kept, giving
        // "12 + 5"; the blank separator lines from writeQuestionsToFile fail the pattern and are
        // ignored.
        if (line.matches("\\d+\\.\\s+.*")) {
            return line.substring(line.indexOf('.') + 1).trim();
        }
        return null;
    }

    private void saveQuestions(String email, List<String> questions) {
        File userDir = getUserDirectory(email);
        ensureDirectoryExists(userDir);
        
        String fileName = generateFileName();
        File file = new File(userDir, fileName);
        
        writeQuestionsToFile(file, questions);
    }

    private File getUserDirectory(String email) {
        return new File(QUESTIONS_DIR + FILE_SEPARATOR + email);
    }

    private void ensureDirectoryExists(File directory) {
        if (!directory.exists() && !directory.mkdirs()) {
            System.err.println("创建目录失败");
        }
    }

    private String generateFileName() {
        LocalDateTime now = LocalDateTime.now();
        return now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss")) + ".txt";
    }

    private void writeQuestionsToFile(File file, List<String> questions) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(file))) {
            for (int i = 0; i < questions.size(); i++) {
                // Numbering starts at 1 with a blank line between entries, the layout
                // extractQuestion parses.
                writer.println((i + 1) + ". " + questions.get(i));
                if (i < questions.size()-1) writer.println();
            }
        } catch (IOException e) {
            System.err.println("保存文件失败: " + e.getMessage());
        }
    }
}
