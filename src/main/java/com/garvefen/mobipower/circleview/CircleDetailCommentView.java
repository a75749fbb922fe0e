/*
 * Shows a full-width comment box anchored to the bottom of the screen as its own activity.
 * onCreate binds the views, sizes the window and reads the target url from the launching intent.
 * Tapping send checks the text and, when the url holds an "=", broadcasts a circle-item comment
 * action with the post id and text, then finishes. Cancel and the back key both go through
 * onBackPressed.
 */
package com.garvefen.mobipower.circleview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.activity.BaseActivity;

public class CircleDetailCommentView extends BaseActivity implements View.OnClickListener{
    private TextView send_comment;
    public EditTextPreIme et_comment;
    private ImageView line;
    private TextView cancel_comment;
    private static final String TAG = "CircleDetailCommentView";
    private CircleDetailCommentView mContext = null;
    private LinearLayout mResizell;
    private String mUrl;

    private static final int BIGGER=1;
    private static final int SMALLER=2;
    private static final int MSG_RESIZE=1;

    @Override
    public void onCreate ( Bundle savedInstanceState ) {
        super.onCreate ( savedInstanceState );
        mContext = this;
        setContentView ( R.layout.circle_detail_comment );
        Window wd = getWindow();
        // The width matches the parent and the height wraps the content; gravity then pins the
        // window to the bottom edge.
        wd.setLayout ( LayoutParams.MATCH_PARENT , LayoutParams.WRAP_CONTENT );
        wd.setGravity ( Gravity.BOTTOM );
        // Must follow setContentView because it looks the views up by id.
        autoLoad_circle_detail_comment();

        if ( getIntent () != null ) {
            // mUrl stays null when the extra is absent, and send then does nothing.
            mUrl = getIntent ().getStringExtra("url");
        }

    }

    /**
     * Automatically load the layout of detail_comment.
     */
    public void autoLoad_circle_detail_comment(){
        mResizell = (LinearLayout) findViewById ( R.id.mResizell );
        et_comment =  (EditTextPreIme) findViewById(R.id.et_comment);
        et_comment.setCurrentActivity ( this );
        send_comment = (TextView)findViewById(R.id.send_comment);
        send_comment.setOnClickListener ( this );
        line = (ImageView) findViewById ( R.id.line );
        cancel_comment = (TextView) findViewById ( R.id.cancel_comment );
        cancel_comment.setOnClickListener ( this );
    }

    @Override
    public void onResume () {
        super.onResume ();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish ();
    }

    @Override
    public void onClick ( View view ) {
        // Example of an accepted send: with url x?id=42 and text "hello", the broadcast carries
        // postid 42 and comment hello.
        switch ( view.getId () ) {
        case R.id.send_comment:
            String comment = et_comment.getText ().toString ();
            // The field is cleared only once the text is accepted, so rejected text stays.
            if ( checkEdit(comment) && mUrl != null && mUrl.indexOf ( '=' ) >= 0 ) {
                et_comment.setText ( "" );
                Intent it = new Intent ( ActionType.ACTION_UIACTION );
                it .putExtra ( UIActionReceiver.ACTION_TYPE , UIActionReceiver.TYPE_CIRCLE_ITEM_COMMENT );
                // The post id is the text between the first and second "=".
                it .putExtra ( "postid" , mUrl.split ( "=" )[1] );
                it .putExtra ( "comment" , comment );
                sendBroadcast ( it );
                finish ();
            }
            break;
        case R.id.cancel_comment:
            onBackPressed ();
            break;
        default:
            break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Back is handled at key-down on the first event only (repeat count 0); the event is still
        // passed on to the default dispatch afterwards.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.dispatchKeyEvent(event);
    }

    public boolean checkEdit(String s) {
        // Accepts text that StringUtil.isBlank does not flag and that is at most 200 chars long,
        // counted in UTF-16 units: 200 passes, 201 fails.
        if (!StringUtil.isBlank(s) && s.length() <= 200)
            return true;
        else
            return false;
    }

}
