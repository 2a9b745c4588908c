/*
 * Record controls for video capture. The delete and done buttons forward clicks to an optional
 * listener. The record view works as press-and-hold: a touch down starts recording, and a release
 * or cancel pauses it. The host switches the delete and done buttons and their icons through the
 * show and hide methods. Those methods must only be called after onViewCreated has bound the
 * views, because the fields are null before that.
 */
package callara.client.android.video.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.uilibrary.ClientFragment;

import yourpet.client.android.R;

public class VideoControllFragment extends ClientFragment implements View.OnClickListener, View.OnTouchListener {

    private ImageView mDeleteImageView;
    private ImageView mDoneImageView;
    private TextView mRecordImageView;

    private LayoutInflater mLayoutInflater;

    public static VideoControllFragment newInstance(){
        return new VideoControllFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View rootView = inflater.inflate(R.layout.fragment_video_controller, null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeleteImageView = (ImageView)view.findViewById(R.id.delete);
        mRecordImageView = (TextView)view.findViewById(R.id.record);
        mDoneImageView = (ImageView)view.findViewById(R.id.done);
        mDeleteImageView.setOnClickListener(this);
        mRecordImageView.setOnClickListener(this);
        mDoneImageView.setOnClickListener(this);
        // The touch listener consumes every event on this view, so the view's click handling does
        // not run, and onClick has no branch for it.
        mRecordImageView.setOnTouchListener(this);
    }


    private VideoControllFragmentListener mVideoControllFragmentListener;


    public interface VideoControllFragmentListener {
        void onClickDelete();
        void onClickRecordDone();
        void onRecording();
        void onPauseRecord();
    }

    public void setVideoControllFragmentListener(VideoControllFragmentListener listener){
        mVideoControllFragmentListener = listener;
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    public void hideDeleteButton(){
        mDeleteImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * The flag only picks the icon: true shows the delete-done image and false the plain delete
     * image. The button is shown either way.
     */
    public void showDeleteButton(boolean doneDelete){
        if(doneDelete){
            mDeleteImageView.setImageResource(R.drawable.icon_record_delete_done);
        }else{
            mDeleteImageView.setImageResource(R.drawable.icon_record_delete);
        }
        mDeleteImageView.setVisibility(View.VISIBLE);
    }

    public void hideDoneButton(){
        mDoneImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Same pattern as showDeleteButton: true picks the done-done icon and false the plain done
     * icon, and the button becomes visible in both cases.
     */
    public void showDoneButton(boolean doneRecord){
        if(doneRecord){
            mDoneImageView.setImageResource(R.drawable.icon_record_done_done);
        }else{
            mDoneImageView.setImageResource(R.drawable.icon_record_done);
        }
        mDoneImageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.delete){
            if(mVideoControllFragmentListener != null){
                mVideoControllFragmentListener.onClickDelete();
            }
        }else if(v.getId() == R.id.done){
            if(mVideoControllFragmentListener != null){
                mVideoControllFragmentListener.onClickRecordDone();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true on ACTION_DOWN is what delivers the later ACTION_UP or ACTION_CANCEL of
        // the same gesture. A cancelled gesture pauses just like a release.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(mVideoControllFragmentListener != null){
                    mVideoControllFragmentListener.onRecording();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(mVideoControllFragmentListener != null){
                    mVideoControllFragmentListener.onPauseRecord();
                }
                return true;
        }
        // Moves and other actions are consumed without calling the listener.
        return true;
    }
}
