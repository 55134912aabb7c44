/*
 * Produces primary-level expressions of two to five whole numbers from 1 to 100 joined by + - * /
 * with at most one pair of parentheses, and keeps only those that evaluate without error.
 * makeOneQuestion repeats a cycle: generateRandomParameters refills the operand array and bracket
 * positions, generateSingleQuestion writes operands and randomly chosen operators into a string,
 * and isQuestionValid runs a two-stack evaluator over that string. An ArithmeticException from a
 * subtraction going below zero or a division by zero rejects the text, and a new one is drawn.
 */
package model;

import java.util.Stack;

/**
 * maker of a primary expression
 */
public class PrimaryMaker extends Student {
    private static final char[] OPERATORS = {'+', '-', '*', '/'};
    private static final int MIN_OPERANDS = 2;
    private static final int MAX_OPERANDS = 5;

    private int operandCount;
    private int[] operands;
    private int parenStart; 
    private int parenEnd;    
    
    private static final int MAX_OPERAND_VALUE = 100; 

    public PrimaryMaker(String name, String password, String path) {
        super(name,password,path);
    }
	
	@Override
	protected String makeOneQuestion() {
        String question;
        // There is no attempt limit; the loop ends only when a generated string passes
        // isQuestionValid.
        do {
            question = generateSingleQuestion();
        } while (!isQuestionValid(question));
        return question;
		
	}

    private String generateSingleQuestion() {
        generateRandomParameters();
        StringBuilder question = new StringBuilder();
        
        for (int j = 0; j < operandCount; j++) {
            appendOperandWithParentheses(question, j);
            if (j < operandCount - 1) {
                appendOperator(question, j);
            }
        }
        return question.toString();
    }

    private void generateRandomParameters() {
        // nextInt(4) gives 0 to 3, so adding MIN_OPERANDS yields 2 to 5 operands.
        operandCount = random.nextInt(4) + MIN_OPERANDS;
        operands = new int[operandCount];
        for (int j = 0; j < operandCount; j++) {
            operands[j] = random.nextInt(MAX_OPERAND_VALUE) + 1;
        }
        int[] parenPos = bracketMaker(operandCount);
        parenStart = parenPos[0];
        parenEnd = parenPos[1];
    }

    private void appendOperandWithParentheses(StringBuilder question, int index) {
        // Brackets carry inner spaces, as in "( 12 + 5 )"; the evaluator skips spaces, so this
        // spacing does not affect parsing.
        if (index == parenStart) question.append("( ");
        question.append(operands[index]);
        if (index == parenEnd) question.append(" )");
    }

    private void appendOperator(StringBuilder question, int currentIndex) {
        char op = OPERATORS[random.nextInt(OPERATORS.length)];
        
        if (op == '-') {
            ensureSubtractionIsValid(currentIndex);
        }
        
        if (op == '/') {
            ensureDivisionIsValid(currentIndex);
        }
        
        question.append(" ").append(op).append(" ");
    }

    private void ensureSubtractionIsValid(int currentIndex) {
        if (operands[currentIndex] < operands[currentIndex + 1]) {
            int temp = operands[currentIndex];
            operands[currentIndex] = operands[currentIndex + 1];
            operands[currentIndex + 1] = temp;
        }
    }

    private void ensureDivisionIsValid(int currentIndex) {
        if (operands[currentIndex + 1] == 0) {
            operands[currentIndex + 1] = 1;
        }
    }

    /**
     * Only ArithmeticException counts as invalid, which covers the negative checks and division by
     * zero, e.g. "40 / ( 7 - 7 )" fails when 7 - 7 produces a zero divisor.
     */
    private boolean isQuestionValid(String expression) {
        try {
            evaluateExpression(expression, true);
            return true;
        } catch (ArithmeticException e) {
            return false;
        }
    }

    /**
     * 计算表达式的结果。
     * @param expression 表达式字符串
     * @param checkNegative 是否检查负结果
     * @return 表达式的计算结果
     * @throws ArithmeticException 如果发生算术错误
     */
    private double evaluateExpression(String expression, boolean checkNegative) throws ArithmeticException {
        // Operands go on numbers, pending operators and open brackets on ops, and an operator is
        // applied as soon as the one below it must finish first. Every intermediate result is
        // checked, so "3 - 5 + 9" is rejected at 3 - 5 even though the whole expression would be
        // 7.
        Stack<Double> numbers = new Stack<>();
        Stack<Character> ops = new Stack<>();

        for (int i = 0; i < expression.length(); i++) {
            char currentChar = expression.charAt(i);
            if (currentChar == ' ') continue;

            if (Character.isDigit(currentChar)) {
                // Continues the scan from the last digit of the number just read.
                i = parseAndPushNumber(expression, i, numbers);
            } else if (currentChar == '(') {
                ops.push(currentChar);
            } else if (currentChar == ')') {
                processClosingParenthesis(numbers, ops, checkNegative);
            } else if (isOperator(currentChar)) {
                processOperator(currentChar, numbers, ops, checkNegative);
            }
        }

        processRemainingOperators(numbers, ops, checkNegative);

        // Once all operators are applied, the single value left on numbers is the result.
        double finalResult = numbers.pop();
        validateResult(finalResult, checkNegative);
        return finalResult;
    }

    private int parseAndPushNumber(String expression, int startIndex, Stack<Double> numbers) {
        StringBuilder sb = new StringBuilder();
        int i = startIndex;
        while (i < expression.length() && (Character.isDigit(expression.charAt(i)) || expression.charAt(i) == '.')) {
            sb.append(expression.charAt(i++));
        }
        numbers.push(Double.parseDouble(sb.toString()));
        // Returns the index of the last digit consumed, because the caller's for loop adds one
        // before reading again; for "12 + 5" starting at 0 it returns 1.
        return i - 1;
    }

    private void processClosingParenthesis(Stack<Double> numbers, Stack<Character> ops, boolean checkNegative) {
        // Applies operators back to the matching '(' and then drops that bracket, collapsing the
        // bracketed part to one number.
        while (ops.peek() != '(') {
            double result = applyOp(ops.pop(), numbers.pop(), numbers.pop());
            validateResult(result, checkNegative);
            numbers.push(result);
        }
        ops.pop(); 
    }

    private void processOperator(char currentOp, Stack<Double> numbers, Stack<Character> ops, boolean checkNegative) {
        // An operator of equal or higher precedence on top runs first, giving left-to-right order:
        // for "8 - 3 + 2" the '-' runs before '+' is pushed, then 5 + 2 = 7.
        while (!ops.isEmpty() && hasPrecedence(currentOp, ops.peek())) {
            double result = applyOp(ops.pop(), numbers.pop(), numbers.pop());
            validateResult(result, checkNegative);
            numbers.push(result);
        }
        ops.push(currentOp);
    }

    private void processRemainingOperators(Stack<Double> numbers, Stack<Character> ops, boolean checkNegative) {
        while (!ops.isEmpty()) {
            double result = applyOp(ops.pop(), numbers.pop(), numbers.pop());
            validateResult(result, checkNegative);
            numbers.push(result);
        }
    }

    private void validateResult(double result, boolean checkNegative) {
        if (checkNegative && result < 0) {
            throw new ArithmeticException("Negative result");
        }
    }

    private boolean isOperator(char c) {
        return c == '+' || c == '-' || c == '*' || c == '/';
    }

	/**
	 * True when op2, the operator on the stack, should be applied before op1 is pushed: false for
	 * a bracket, and false when op1 is * or / above a pending + or -.
	 */
	private boolean hasPrecedence(char op1, char op2) {
        if (op2 == '(' || op2 == ')') return false;
        return !((op1 == '*' || op1 == '/') && (op2 == '+' || op2 == '-'));
    }

	/**
	 * b is the right operand and a the left, because Java evaluates the caller's arguments left to
	 * right and the first pop takes the value pushed last.
	 */
	private double applyOp(char op, double b, double a) {
        switch (op) {
            case '+': return a + b;
            case '-': 
                // A left operand smaller than the right throws instead of returning a negative
                // number.
                if (a < b) throw new ArithmeticException("Negative result in subtraction");
                return a - b;
            case '*': return a * b;
            case '/':
                if (b == 0) throw new ArithmeticException("Cannot divide by zero");
                return a / b;
        }
        // Reached only for a character outside the four cases, which isOperator keeps off the
        // stack.
        return 0;
    }
}
