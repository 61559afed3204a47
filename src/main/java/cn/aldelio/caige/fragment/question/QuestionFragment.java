/*
 * Base for question pages: it holds the question id and the Answer callback, and calls onShow each
 * time the fragment starts. Subclasses supply the callback setter and the locking and unlocking of
 * answer clicks.
 */
package cn.aldelio.caige.fragment.question;

import cn.aldelio.caige.fragment.BaseFragment;

public abstract class QuestionFragment extends BaseFragment {

    //单选文字题
    public static final int QUESTION_TYPE_SINGLE_CHOICE_TEXT = 1;
    //单选音乐题
    public static final int QUESTION_TYPE_SINGLE_CHOICE_MUSIC = 2;
    //单选图片题
    public static final int QUESTION_TYPE_SINGLE_CHOICE_PIC = 3;

    public String questionID;

    Answer answer;

    @Override
    public void onStart() {
        super.onStart();
        // onShow only fires if setAnswerResponse ran before the fragment started.
        if (answer != null) {
            answer.onShow();
        }
    }

    //开始答题，播放音乐等
    public void answerStart() {

    }

    //设置回答的回调
    public abstract void setAnswerResponse(Answer answer);

    //锁定
    public abstract void lockClick();

    //解锁
    public abstract void releaseClick();
}
