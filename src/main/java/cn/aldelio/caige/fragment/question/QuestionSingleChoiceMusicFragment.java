/*
 * Shows one single-choice question with an audio clip. onCreateView reads the question, choices,
 * id and audio URI from the fragment arguments, builds one clickable row per choice and prepares a
 * MediaPlayer. The play icon, the pause icon, answerStart, onPause, clip completion and a choice
 * tap all keep playback in step with the spinning disc image and the play/pause icons. A choice
 * tap pauses the audio and passes the choice text and the tap time to the Answer callback, while
 * lockClick and releaseClick switch whether the rows accept taps.
 */
package cn.aldelio.caige.fragment.question;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.aldelio.caige.R;

import com.torderia.common.utils.AnimationTools;

import java.util.ArrayList;
import java.util.HashMap;

public class QuestionSingleChoiceMusicFragment extends QuestionFragment implements View.OnClickListener {

    View mainView = null;

    /**
     * Clickable answer views in choice order; lockClick and releaseClick walk this list.
     */
    ArrayList<View> choicesViewList = new ArrayList<>();

    /**
     * Set in onCreateView; stays null if MediaPlayer.create fails, which is why every use checks
     * for null.
     */
    private MediaPlayer mediaPlayer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        mainView = inflater.inflate(R.layout.game_fragment_question_single_choice_music, container, false);

        //题目
        String question;
        ArrayList<String> choices;


        // Arguments must be set before the view is created: a null bundle throws here, and a
        // missing choices list throws at the loop.
        Bundle bundle = getArguments();
        question = bundle.getString("question");
        choices = bundle.getStringArrayList("choices");

        // Labels by position; only indexes 0 to 9 have a letter, so an eleventh choice gets null
        // and shows no label.
        HashMap<Integer, String> letters = new HashMap<>();
        letters.put(0, "A");
        letters.put(1, "B");
        letters.put(2, "C");
        letters.put(3, "D");
        letters.put(4, "E");
        letters.put(5, "F");
        letters.put(6, "G");
        letters.put(7, "H");
        letters.put(8, "I");
        letters.put(9, "J");


        final LinearLayout answerLayout = mainView.findViewById(R.id.answer_layout);
        TextView questionTitle = mainView.findViewById(R.id.question_title);
        questionTitle.setText(question);
        for (int i = 0; i < choices.size(); i++) {
            // Each row is inflated without a parent and then appended to answerLayout, so choice 0
            // appears first with label A.
            LinearLayout question_choice_answer = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.game_cell_question_choice_answer, null);
            TextView answerChoice = question_choice_answer.findViewById(R.id.answer_choice);
            answerChoice.setText(letters.get(i));
            TextView answerText = question_choice_answer.findViewById(R.id.answer_text);
            answerText.setText(choices.get(i));
            question_choice_answer.findViewById(R.id.answer).setOnClickListener(this);
            // The stored view is the one that has the click listener, the same view onClick
            // receives.
            choicesViewList.add(question_choice_answer.findViewById(R.id.answer));
            answerLayout.addView(question_choice_answer);
        }

        questionID = bundle.getString("questionID");


        String resource = bundle.getString("resource");
        //初始化mediaplayer
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // create prepares the player synchronously and returns null when the URI cannot be opened.
        mediaPlayer = MediaPlayer.create(getActivity(), Uri.parse(resource));
        if (mediaPlayer != null) {
            // When the clip ends by itself, the UI returns to the stopped state: the disc stops,
            // play is shown and pause is hidden.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    AnimationTools.stopRotate(mainView.findViewById(R.id.iv_question_music_bg));
                    mainView.findViewById(R.id.iv_question_music_play).setVisibility(View.VISIBLE);
                    mainView.findViewById(R.id.iv_question_music_pause).setVisibility(View.GONE);
                }
            });
        }

        //播放
        mainView.findViewById(R.id.iv_question_music_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a pause, start resumes from where it stopped; after completion, it plays
                // from the beginning.
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    AnimationTools.rotate(mainView.findViewById(R.id.iv_question_music_bg));
                    mainView.findViewById(R.id.iv_question_music_play).setVisibility(View.GONE);
                    mainView.findViewById(R.id.iv_question_music_pause).setVisibility(View.VISIBLE);
                }
            }
        });

        //暂停
        mainView.findViewById(R.id.iv_question_music_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                musicPause();
            }
        });

        return mainView;
    }

    //暂停
    public void musicPause() {
        // Pauses and applies the same UI reset as the completion listener; does nothing without a
        // player.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            AnimationTools.stopRotate(mainView.findViewById(R.id.iv_question_music_bg));
            mainView.findViewById(R.id.iv_question_music_play).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.iv_question_music_pause).setVisibility(View.GONE);
        }
    }

    @Override
    public void setAnswerResponse(Answer answer) {
        this.answer = answer;
    }

    @Override
    public void lockClick() {
        // Only the answer rows are affected; the play and pause icons stay clickable.
        for (int i = 0; i < choicesViewList.size(); i++) {
            choicesViewList.get(i).setClickable(false);
        }
    }

    @Override
    public void releaseClick() {
        for (int i = 0; i < choicesViewList.size(); i++) {
            choicesViewList.get(i).setClickable(true);
        }
    }

    @Override
    public void onClick(View view) {
        Log.i("moneyshake", "click:" + view.getId());
        // The row is highlighted before the callback check, so it turns pink even when no Answer
        // is set.
        view.setBackgroundResource(R.drawable.common_bg_pink_border_shadow);
        // Searches the tapped view for its text, so the reported answer is the choice text, not
        // its letter.
        TextView answerText = view.findViewById(R.id.answer_text);
        String answerStr = answerText.getText().toString();
        if (answer != null) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                AnimationTools.stopRotate(mainView.findViewById(R.id.iv_question_music_bg));
                mainView.findViewById(R.id.iv_question_music_play).setVisibility(View.VISIBLE);
                mainView.findViewById(R.id.iv_question_music_pause).setVisibility(View.GONE);
            }
            // This is the wall-clock time of the tap in milliseconds, not an elapsed duration.
            answer.makeAnswer(answerStr, System.currentTimeMillis());
        }
    }

    @Override
    public void answerStart() {
        super.answerStart();

        if (mediaPlayer != null) {
            // The isPlaying check keeps a repeated answerStart from resetting the disc spin while
            // audio already plays.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
                AnimationTools.rotate(mainView.findViewById(R.id.iv_question_music_bg));
                mainView.findViewById(R.id.iv_question_music_play).setVisibility(View.GONE);
                mainView.findViewById(R.id.iv_question_music_pause).setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * The last player is released here; after this it must not be touched. A player of an
     * earlier view is released when onCreateView makes the next one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen pauses the audio and resets the icons; nothing resumes it
        // automatically, so play must be pressed again.
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            AnimationTools.stopRotate(mainView.findViewById(R.id.iv_question_music_bg));
            mainView.findViewById(R.id.iv_question_music_play).setVisibility(View.VISIBLE);
            mainView.findViewById(R.id.iv_question_music_pause).setVisibility(View.GONE);
        }
    }
}
