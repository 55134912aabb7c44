/*
 * Base class for the grade-specific generators: it holds a per-instance Random and two helpers
 * they share for choosing bracket positions and which terms get a special operator, and each
 * subclass implements makeOneQuestion.
 */
package model;

import java.util.Random;

/**
 * 问题生成器的父类
 */
public abstract class Student {
    protected String name;
    protected String password;
    protected String path;
    protected Random random;

    public Student(String name, String password, String path) {
        this.name = name;
        this.password = password;
        this.path = path;
        this.random = new Random();
    }

    /*represent parentheses*/
    protected int[] bracketMaker(int operands) {
        // Brackets appear only with three or more terms and then on a coin flip; otherwise the
        // first pass sets both positions to -2 and ends the loop.
        boolean useParen = operands > 2 && random.nextBoolean();
        int parenStart = 0;
        int parenEnd = operands - 1;

        // 确保括号不能包所有数字
        while (parenStart == 0 && parenEnd == operands - 1) {
            // start is in 0..operands-2 and end in start+1..operands-1; with 3 terms, (0,2) would
            // enclose everything and is redrawn, leaving (0,1) or (1,2).
            parenStart = useParen ? random.nextInt(operands - 1) : -2;
            parenEnd = useParen ? random.nextInt(operands - 1 - parenStart) + parenStart + 1 : -2;
        }
        return new int[]{parenStart, parenEnd};
    }

    /*represent which operators will be specialized*/
    protected boolean[] specialOpMaker(int operands) {
        // One to operands positions are flagged, each distinct because positions already taken are
        // redrawn.
        int specialNumber = Math.min(operands, random.nextInt(operands) + 1);
        boolean[] specialOpFlags = new boolean[operands];

        for (int i = 0; i < specialNumber; i++) {
            int pos;
            do {
                pos = random.nextInt(operands);
            } while (specialOpFlags[pos]);
            specialOpFlags[pos] = true;
        }
        return specialOpFlags;
    }
    
    protected abstract String makeOneQuestion();	
}
