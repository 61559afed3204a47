/*
 * Builds a new fragment from an id. getInstanceByIndex takes a radio button id and returns the
 * main or personal page, and getQuestionFragmentByType returns a question page for a question type
 * code. Each call creates a fresh instance, and any unmatched value returns null, so callers must
 * check the result.
 */
package cn.aldelio.caige.fragment;

import android.app.Fragment;

import cn.aldelio.caige.R;
import cn.aldelio.caige.fragment.main.MainFragment;
import cn.aldelio.caige.fragment.main.PersonalFragment;
import cn.aldelio.caige.fragment.question.QuestionFragment;
import cn.aldelio.caige.fragment.question.QuestionSingleChoiceMusicFragment;

public class FragmentFactory {

    public static Fragment getInstanceByIndex(int index) {
        BaseFragment fragment = null;
        switch (index) {
            case R.id.rb_main:
                fragment = new MainFragment();
                break;
            case R.id.rb_personal:
                fragment = new PersonalFragment();
                break;
            default:
                break;
        }
        return fragment;
    }

    public static QuestionFragment getQuestionFragmentByType(int type) {
        QuestionFragment fragment = null;
        // Only the music type (2) has a case, so the text (1) and picture (3) types return null.
        switch (type) {
            case QuestionFragment.QUESTION_TYPE_SINGLE_CHOICE_MUSIC:
                fragment = new QuestionSingleChoiceMusicFragment();
                break;
        }
        return fragment;
    }

}
