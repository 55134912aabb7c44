/*
 * Builds a random middle-level arithmetic string: two to five numbers from 1 to 100, at least one
 * turned into a square written "n^2" or a root written "√n", joined by random binary operators and
 * sometimes one pair of parentheses around adjacent terms. makeOneQuestion first calls
 * generateRandomParameters to refill the shared fields, then walks them to assemble the text,
 * drawing each operator on the spot. QuestionMaker rewrites these two forms into (n*n) and
 * Math.sqrt(n) before evaluating.
 */
package model;

/**
 * maker of a middle-level expression
 */
public class MiddleMaker extends Student {
    private static final String[] BINARY_OPS = {"+", "-", "*", "/"};
    private static final String[] UNARY_OPS = {"^2", "√"};

    private int operandCount;
    private String[] questionParts; 
    private int parenStart;
    private int parenEnd;
    

    public MiddleMaker(String name, String password, String path) {
        super(name, password, path);
    }

    // 基础参数随机生成
    public void generateRandomParameters() {
        // 随机选择操作数个数为2到5
        operandCount = random.nextInt(4) + 2;
        // At least one slot is always flagged, because specialOpMaker marks between 1 and
        // operandCount positions.
        questionParts = new String[operandCount];

        // 标记哪些位置使用可能做平方或开方运算
        boolean[] specialOpFlags = specialOpMaker(operandCount);

        for (int i = 0; i < operandCount; i++) {
            int operand = random.nextInt(100) + 1;
            
            if (specialOpFlags[i]) {
                // 对选中的位置，随机决定是使用平方还是开方
                String op = UNARY_OPS[random.nextInt(UNARY_OPS.length)];
                // The root sign goes before the number and the square suffix after it, so 16 gives
                // "√16" or "16^2", the shapes the QuestionMaker patterns look for.
                if (op.equals("√")) {
                    questionParts[i] = op + operand;
                } else {
                    questionParts[i] = operand + op;
                }
            } else {
                questionParts[i] = String.valueOf(operand);
            }
        }

        // 随机生成括号
        int[] parenPos = bracketMaker(operandCount);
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
                // parenStart and parenEnd are -2 when no brackets were chosen, so this test and
                // the closing one never match.
                question.append("(");
            }

            // 添加操作数
            question.append(questionParts[i]);

            // 添加右括号
            if (i == parenEnd) {
                question.append(")");
            }

            if (i < operandCount - 1) {
                question.append(" ").append(BINARY_OPS[random.nextInt(BINARY_OPS.length)]).append(" ");
            }
        }
        return question.toString();
	}
}
