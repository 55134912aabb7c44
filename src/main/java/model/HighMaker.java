/*
 * Builds a random high-level arithmetic string of two to five numbers from 1 to 100, at least one
 * wrapped as sin, cos or tan, joined by randomly drawn binary operators and sometimes one pair of
 * parentheses. generateRandomParameters fills the instance fields, and makeOneQuestion calls it
 * first and then reads those fields to assemble the text, so the fields hold only the latest
 * question. QuestionMaker later rewrites each trig call so its argument is taken in degrees.
 */
package model;

/**
 * maker of a high-level expression
 */

public class HighMaker extends Student {
    /**
     * The operators between operands are drawn fresh on each call to makeOneQuestion, not stored
     * by generateRandomParameters.
     */
    private static final String[] BINARY_OPS = {"+", "-", "*", "/"};
    private static final String[] TRIG_OPS = {"sin", "cos", "tan"};

    private int operandCount;
    private String[] questionParts;
    private boolean[] specialOpFlags;
    private int parenStart;
    private int parenEnd;

    public HighMaker(String name, String password, String path) {
        super(name, password, path);
    }

    // 基础参数随机生成
    public void generateRandomParameters() {
        // 随机选择操作数个数为2到5
        operandCount = random.nextInt(4) + 2;
        // Index i of questionParts and specialOpFlags both describe the i-th term.
        questionParts = new String[operandCount];
        
        // 标记哪些位置使用特殊运算符，用于生成算式格式
        specialOpFlags = specialOpMaker(operandCount);

        // 生成各个操作数
        for (int i = 0; i < operandCount; i++) {
            int operand = random.nextInt(100) + 1;
            
            if (specialOpFlags[i]) {
                // 生成特殊运算符格式
                String op = TRIG_OPS[random.nextInt(TRIG_OPS.length)];
                questionParts[i] = op + "(" + operand + ")";
            } else {
                // 普通数字
                questionParts[i] = String.valueOf(operand);
            }
        }

        // 生成括号位置
        int[] parenPos = bracketMaker(operandCount);
        // When bracketMaker skips parentheses both values are -2, which never equals a loop index,
        // so makeOneQuestion then writes no brackets.
        parenStart = parenPos[0];
        parenEnd = parenPos[1];
    }

    @Override
    protected String makeOneQuestion() {
        generateRandomParameters();
        
        StringBuilder question = new StringBuilder();
        for (int i = 0; i < operandCount; i++) {
            // 添加左括号
            if (i == parenStart) {
                question.append("(");
            }

            // 添加操作数
            question.append(questionParts[i]);

            // 添加右括号
            if (i == parenEnd) {
                question.append(")");
            }

            // No operator follows the last term, so n terms get n-1 operators.
            if (i < operandCount - 1) {
                String op = BINARY_OPS[random.nextInt(BINARY_OPS.length)];
                question.append(" ").append(op).append(" ");
            }
        }

        return question.toString();
    }
}
