/*
 * Three grade levels; QuestionMaker switches on them to choose the expression generator.
 */
package model;

/**
 * 学生等级的枚举
 */
public enum Grade {
    primary,
    middle,
    high
}
