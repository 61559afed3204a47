/*
 * Callback through which a question page reports that it is shown and which answer was chosen.
 */
package cn.aldelio.caige.fragment.question;

public interface Answer {
    //做出回答
    void makeAnswer(String answer, long answerMillis);
    //题目显示时回调
    void onShow();
}
