package model;

/**
 * 一个用于封装题目对象的记录。
 * @param expression 表达式
 * @param questionText 提问的文字
 * @param options 4个预设答案
 * @param correctAnswer 正确答案的位置
 */
public record Question(String expression, String questionText, String[] options, int correctAnswer) {
}
