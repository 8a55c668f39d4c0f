/*
 * Shows a network camera's still image by polling an HTTP JPEG endpoint, lets the user pan and
 * zoom it, and measures a shot group against a reference line marked on the image. A background
 * thread launches one LoadImageTask at a time, using sTX as the in-flight flag; each result is
 * shown in the ImageView, and the first frame centers the image through initCameraView. In PANZOOM
 * mode, onTouch edits `matrix`; in MEASURE mode it adds or drags points in mPoints, which are kept
 * in image pixels, and calcGroupSize turns them into inches. Recording opens an RTSP session,
 * writes the H.264 NAL units from incoming RTP packets to a private file, and EncodeTask muxes
 * that file into an MP4 once the record thread ends. Connection, recording and timer state are
 * static, so they survive the fragment being recreated.
 */
package com.bririria.targetcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Base64;
import android.util.FloatMath;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bririria.rtp.SimpleFUHeader;
import com.bririria.rtp.SimpleNALHeader;
import com.bririria.rtp.SimpleRTPPacket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.teltafen.media.MediaException;
import org.teltafen.media.MediaSource;
import org.teltafen.media.MediaSourceCallback;
import org.teltafen.media.Stream;
import org.teltafen.media.StreamListener;
import org.teltafen.rtsp.RtspMessage;
import org.teltafen.rtsp.RtspStream;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.MappedH264ES;
import org.jcodec.codecs.h264.io.model.PictureParameterSet;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.codecs.h264.mp4.AvcCBox;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.boxes.SampleEntry;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

public class CameraFragment extends Fragment implements View.OnTouchListener
{
	/**
	 * Holds the avcC box built by the most recent addSampleEntry call; it is static and shared by
	 * every instance.
	 */
	private static AvcCBox avcC = null;
    /**
     * Appended to the configured camera address to form the RTSP URL used by startRecording.
     */
    private static final String RTSPPATH = "/11";
    /**
     * Appended to the camera address to form the URL of the JPEG that is fetched on each poll.
     */
    private static final String URLPATH = "/web/tmpfs/auto.jpg";
    /**
     * Default user name for HTTP Basic auth, used when the settings hold none.
     */
    private static final String USERNAME = "admin";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    /**
     * Written to preferences as the camera address the first time a view is created and no address
     * is stored.
     */
    private static final String sAddress = "192.168.0.3";
    /**
     * sURL and sCredentials are set by startUpdating before the polling thread starts, and are
     * read by LoadImageTask on a background thread.
     */
    private static String sURL = null;
    private static String sCredentials = null;

    /**
     * Keeps the polling thread looping. It is cleared by onPause, by performDisconnect and by
     * every error path in LoadImageTask.
     */
    private static boolean sUpdate = false;
    /**
     * True while a LoadImageTask is in flight, so only one request is outstanding at a time. It is
     * volatile because the polling thread and DisconnectTask read it from other threads.
     */
    private static volatile boolean sTX = false;

    private ImageView mCameraView = null;
    private ImageButton mTakeSnapshotButton = null;
    private ImageButton mConnectButton = null;
    private boolean mShowHelp = false;
    /**
     * Set by the snapshot button and consumed by the next LoadImageTask that returns a decoded
     * frame.
     */
    private static boolean sTakeSnapshot = false;
    /**
     * Static, so a recreated fragment restores the connected layout. It becomes false only after
     * DisconnectTask sees no image load in flight.
     */
    private static boolean sConnected = false;

	private static final String TAG = "CameraFrament";

    /**
     * Saves the measurement points, the reference length, the action mode and the help flag. The
     * pan and zoom matrix is not saved, so a recreated view starts unzoomed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putParcelableArrayList("Points", mPoints);
        outState.putFloat("LineLength", mLineLength);
        outState.putInt("ActionMode", actionMode);
        outState.putBoolean("ShowHelp", mShowHelp);
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

    private OverlayView mOverlayView = null;
    private ImageButton mModeButton = null;
    private TextView mGroupSizeTextView = null;
    private TextView mLineLengthTextView = null;
    private TextView mMeasureStateTextView = null;
    private View mBackgroundContainer;
    private View mHelpContainer;

	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup parent, Bundle savedInstanceState)
	{
        // Restores the saved state before the views are built, so that setActionMode and
        // calcGroupSize further down work on the restored points.
        if (savedInstanceState != null)
        {
            mPoints = savedInstanceState.getParcelableArrayList("Points");
            mLineLength = savedInstanceState.getFloat("LineLength");
            actionMode = savedInstanceState.getInt("ActionMode");
            mShowHelp = savedInstanceState.getBoolean("ShowHelp");
        }

        // Seeds a default camera address, so that startUpdating and startRecording always find one
        // after the first launch. commit() writes it synchronously.
        String address = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("cameraAddress", null);
        if (address == null)
        {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString("cameraAddress", sAddress)
                    .commit();
        }

        setHasOptionsMenu(true);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		View v = inflator.inflate(R.layout.fragment_camera, parent, false);

		mCameraView = (ImageView)v.findViewById(R.id.cameraView);
        // MATRIX scale type makes `matrix` decide where the frame is placed; onTouch,
        // initCameraView and resetScaling all set it.
        mCameraView.setScaleType(ImageView.ScaleType.MATRIX);
        mCameraView.setOnTouchListener(this);

        mProgressContainer = v.findViewById(R.id.progressContainer);
        mProgressContainer.setVisibility(View.INVISIBLE);

        ((MainActivity) getActivity()).setCustomEventListener(new MainActivity.OnCustomEventListener()
        {
            // While recording or encoding is running, back moves the task to the background
            // instead of closing the screen. The method returns true only when neither is running.
            @Override
            public boolean backPressed()
            {
                if (sRecording || sEncoding)
                    getActivity().moveTaskToBack(false);

                return !(sRecording || sEncoding);
            }
        });

        mBackgroundContainer = v.findViewById(R.id.cameraBackground);
        mHelpContainer = v.findViewById(R.id.helpOverlay);

        if (mShowHelp)
            mHelpContainer.setVisibility(View.VISIBLE);
        else
            mHelpContainer.setVisibility(View.GONE);

        // Tapping the help overlay dismisses it and clears the saved flag.
        mHelpContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mShowHelp = false;
                mHelpContainer.setVisibility(View.GONE);
            }
        });
       
        mRecordButton = (ImageButton)v.findViewById(R.id.recordButton);
        // Idle tint for the record button. Red means recording, and 0xFF00FF00 is used while
        // encoding.
        mRecordButton.getBackground().setColorFilter(0xFF0FF000, PorterDuff.Mode.MULTIPLY);
        mRecordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A non-null static stream means a recording is open, so the button stops it. The
                // timer is cleared first, so sTimeRemaining returns to zero, and then encoding
                // starts.
                if (stream != null)
                {
                    clearTimer();
                    stopRecording();
                }
                else
                {
                    // The button stays disabled until startRecording finishes its setup and
                    // re-enables it. On an exception the button is re-enabled and the idle tint
                    // restored.
                    mRecordButton.setEnabled(false);
                    mRecordButton.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);
                    try
                    {
                        startRecording();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        mRecordButton.setEnabled(true);
                        mRecordButton.getBackground().setColorFilter(0xFF0FF000, PorterDuff.Mode.MULTIPLY);
                        Toast.makeText(getActivity(), "Error Encountered.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // The revert button has two roles. In PANZOOM a click resets the zoom. In MEASURE a click
        // removes the last point and a long press removes every point. It starts disabled until
        // there is something to revert.
        mRevertViewButton = (ImageButton)v.findViewById(R.id.revertViewButton);
        mRevertViewButton.setEnabled(false);
        mRevertViewButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Returning false in PANZOOM leaves the long press unconsumed, so the click
                // listener still runs on release and resets the view.
                if (actionMode == PANZOOM)
                    return false;

                // Clear Existing Points
                mPoints = new ArrayList<PointF>();
                // calcGroupSize also disables this button once the list is empty.
                mOverlayView.invalidate();
                calcGroupSize();
                return true;
            }
        });
        mRevertViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (actionMode != PANZOOM)
                {
                    // Remove Last Point
                    PointF[] pts = new PointF[mPoints.size()];
                    // Rebuilds the list without its last element. With an empty list, pts.length -
                    // 1 is -1, so the loop does not run and the list stays empty.
                    pts = mPoints.toArray(pts);
                    mPoints = new ArrayList<PointF>();
                    for (int x = 0; x < pts.length - 1; x++)
                        mPoints.add(pts[x]);
                    mOverlayView.invalidate();
                    calcGroupSize();
                    return;
                }

                // resetScaling also sets firstFrame, so the next decoded frame re-centers the
                // image through initCameraView.
                resetScaling();
            }
        });

        mTakeSnapshotButton = (ImageButton) v.findViewById(R.id.takeSnapshotButton);
        mTakeSnapshotButton.setEnabled(false);
        mTakeSnapshotButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // This only raises the flag. The annotated image is composed and saved in
                // LoadImageTask.onPostExecute when the next frame decodes.
                if (sConnected)
                    sTakeSnapshot = true;
                else
                    Toast.makeText(getActivity(), "Not Connected", Toast.LENGTH_LONG).show();
            }
        });

        mConnectButton = (ImageButton) v.findViewById(R.id.connectButton);
        mConnectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (sConnected)
                    performDisconnect();
                else
                    performConnect();
            }
        });

        mOverlayView = (OverlayView)v.findViewById(R.id.overlayView);
        // Maps each stored point from image pixels to the screen as p * scale + translation. For
        // example, point (100,50) at scale 2 with translation (10,20) is drawn at (210,120). Only
        // MSCALE_X is read, because every scale applied in this class is uniform.
        mOverlayView.setCustomEventListener(new OverlayView.OnCustomEventListener()
        {
            @Override
            public void draw(Canvas canvas)
            {
                float[] f = new float[9];
                matrix.getValues(f);
                final float X = f[Matrix.MTRANS_X];
                final float Y = f[Matrix.MTRANS_Y];
                final float scaleX = f[Matrix.MSCALE_X];
                // The marker half-size grows with zoom: 10 px at scale 1 and 20 px at scale 2.
                final float xoffset = 10 * scaleX;
                final float yoffset = 10 * scaleX;

                Paint p = new Paint();
                p.setColor(Color.RED);
                // Stroke width is 5/scale clamped to [2,6]. Scale 0.5 gives 10, clamped to 6.
                // Scale 2 gives 2.5. Scale 4 gives 1.25, raised to 2.
                float SW = 5f / scaleX;
                if (SW <= 2)
                    SW = 2;
                else if (SW >= 6)
                    SW = 6;
                p.setStrokeWidth(SW);
                p.setStyle(Paint.Style.STROKE);

                // Draw The Line Ends Of Path If Possible And Then Points
                PointF[] pts = new PointF[mPoints.size()];
                // Points 0 and 1 are the ends of the reference line, drawn as X marks joined by a
                // line. Every later point is a shot, drawn as a + mark.
                pts = mPoints.toArray(pts);
                if (pts.length > 0)
                {
                    final PointF pt0 = new PointF(pts[0].x * scaleX + X, pts[0].y * scaleX + Y);
                    canvas.drawLine(pt0.x - xoffset, pt0.y - yoffset, pt0.x + xoffset, pt0.y + yoffset, p);
                    canvas.drawLine(pt0.x + xoffset, pt0.y - yoffset, pt0.x - xoffset, pt0.y + yoffset, p);
                }
                if (pts.length > 1)
                {
                    final PointF pt0 = new PointF(pts[0].x * scaleX + X, pts[0].y * scaleX + Y);
                    final PointF pt1 = new PointF(pts[1].x * scaleX + X, pts[1].y * scaleX + Y);
                    canvas.drawLine(pt1.x - xoffset, pt1.y - yoffset, pt1.x + xoffset, pt1.y + yoffset, p);
                    canvas.drawLine(pt1.x + xoffset, pt1.y - yoffset, pt1.x - xoffset, pt1.y + yoffset, p);
                    canvas.drawLine(pt0.x, pt0.y, pt1.x, pt1.y, p);
                }
                for (int x = 2; x < pts.length; x++)
                {
                    float cx = pts[x].x * scaleX + X;
                    float cy = pts[x].y * scaleX + Y;
                    canvas.drawLine(cx - xoffset, cy, cx + xoffset, cy, p);
                    canvas.drawLine(cx, cy - yoffset, cx, cy + yoffset, p);
                }

                // mCurrentPoint is in raw screen coordinates. While only the first reference point
                // exists, a line from it to the finger previews the reference line before the
                // second point is placed.
                if (mCurrentPoint != null)
                {
                    if (pts.length == 1)
                    {
                        final PointF pt0 = new PointF(pts[0].x * scaleX + X, pts[0].y * scaleX + Y);
                        canvas.drawLine(pt0.x, pt0.y, mCurrentPoint.x, mCurrentPoint.y, p);
                    }
                    // Draw a rough circle around the touched position
                    p.setStrokeWidth(5);
                    canvas.drawCircle(mCurrentPoint.x, mCurrentPoint.y, 30, p);
                }
            }
        });

        mModeButton = (ImageButton)v.findViewById(R.id.modeButton);
        mModeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Incrementing past MEASURE gives 2, which setActionMode's default case maps back
                // to PANZOOM, so the button cycles between the two modes.
                actionMode++;

                setActionMode(actionMode);
            }
        });             

        mGroupSizeTextView = (TextView)v.findViewById(R.id.groupSizeTextView);
        // Sets a translucent white background (alpha 0xAA) so the label text stays readable over
        // the camera image.
        mGroupSizeTextView.setBackgroundColor(0xAAFFFFFF);
        mLineLengthTextView = (TextView)v.findViewById(R.id.lineLengthTextView);
        mLineLengthTextView.setBackgroundColor(0xAAFFFFFF);
        mMeasureStateTextView = (TextView)v.findViewById(R.id.groupSizeStateTextView);
        mMeasureStateTextView.setVisibility(View.GONE); 
        mMeasureStateTextView.setBackgroundColor(0xAAFFFFFF);
        
        // The tint is recomputed from the static stream, because a recording can outlive the view
        // that started it.
        mRecordButton.getBackground().setColorFilter(0xFF0FF000, PorterDuff.Mode.MULTIPLY);
        if ((stream != null) && (stream.isOpen() || stream.isOpening()))
        	mRecordButton.getBackground().setColorFilter(0xFFFF0000, PorterDuff.Mode.MULTIPLY);

        // A recreated view restores the connected controls here; polling itself restarts in
        // onResume.
        if (sConnected)
        {
            mBackgroundContainer.setVisibility(View.GONE);

            mModeButton.setEnabled(true);
            mRecordButton.setEnabled(true);
            mTakeSnapshotButton.setEnabled(true);

            mConnectButton.setImageResource(R.drawable.ic_visibility_off_black_36dp);

            setActionMode(actionMode);

            calcGroupSize();
        }
        else
        {
            mBackgroundContainer.setVisibility(View.VISIBLE);
            mLineLengthTextView.setVisibility(View.GONE);
            mGroupSizeTextView.setVisibility(View.GONE);
            mModeButton.setEnabled(false);
            mRecordButton.setEnabled(false);
            mTakeSnapshotButton.setEnabled(false);

            mConnectButton.setImageResource(R.drawable.ic_visibility_black_36dp);
        }

		return v;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every selection returns true, including item ids not handled here.
		switch (item.getItemId())
		{
			case R.id.action_settings:
				{
					Intent i = new Intent(getActivity(), SettingsActivity.class);
					startActivity(i);
				}
				break;
            case R.id.action_help:
                if (mShowHelp)
                {
                    mShowHelp = false;
                    mHelpContainer.setVisibility(View.GONE);
                }
                else
                {
                    mShowHelp = true;
                    mHelpContainer.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.privacy_policy:
                {
                    Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/app-privacy-policy/"));
                    startActivity(httpIntent);
                }
                break;
		}

		return true;
	}

    /**
     * Receives the reference length picked in the dialog opened by getLineLength, which targets
     * this fragment with REQUEST_NUMBER. A cancelled dialog leaves mLineLength unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A missing extra yields 0.
        if (requestCode != REQUEST_NUMBER)
            return;

        if (resultCode != Activity.RESULT_OK)
            return;

        mLineLength = data.getFloatExtra(NumberPickerFragment.EXTRA_NUMBER, 0f);
        calcGroupSize();
    }

	/**
	 * `matrix` is the live image matrix. savedMatrix is its copy at the start of a gesture; each
	 * move rebuilds `matrix` from savedMatrix, so offsets measure from the gesture's start and do
	 * not accumulate.
	 */
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	int mode = NONE;

    // Have we initiated a lock?
    static final int XYFREE = 0;
    static final int LOCKX = 1;
    static final int LOCKY = 2;
    int mLockXY = XYFREE;

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();

	/**
	 * Finger spacing when the zoom began; the zoom factor is newDist / oldDist.
	 */
	float oldDist = 1f;
    float oldScale = 1f;
    float lastScale = 1f;
    /**
     * True until a frame has been shown after connect or reset. The first frame then runs
     * initCameraView.
     */
    boolean firstFrame = true;
	/**
	 * Size of the current frame in image pixels, set by initCameraView. While it is 0,
	 * imageContainsPoint rejects every touch because the bounds rectangle is empty.
	 */
	float imgW = 0;
	float imgH = 0;

	private ImageButton mRecordButton = null;

    // Action Modes
    static final int PANZOOM = 0;
    static final int MEASURE = 1;
    int actionMode = PANZOOM;

    /**
     * Points in image pixels, independent of pan and zoom. Indices 0 and 1 are the reference line
     * ends, and index 2 onwards are shots.
     */
    private ArrayList<PointF> mPoints = new ArrayList<PointF>();
    PointF mCurrentPoint = null;
    /**
     * Index of the point being dragged, or -1 when the touch will place a new point.
     */
    int mEditPointIdc = -1;
    private ImageButton mRevertViewButton = null;

    /**
     * Real length of the reference line, shown with an inch mark. It defaults to 1 and is replaced
     * by the dialog result.
     */
    float mLineLength = 1.0f;

	/**
	 * MEASURE mode adds or drags points, and the other mode pans and zooms the image. It returns
	 * true, except that a zoom step leaving the scale range [0.5, 10] returns false before the
	 * matrix changes.
	 */
	public boolean onTouch(View v, MotionEvent event)
	{
        if (actionMode == MEASURE)
        {
            float[] f = new float[9];
            matrix.getValues(f);
            final float X = f[Matrix.MTRANS_X];
            final float Y = f[Matrix.MTRANS_Y];
            final float scaleX = f[Matrix.MSCALE_X];

            // pt is the touch relative to the image's top-left in screen units, used for the
            // bounds test. tpt is the same touch in image pixels, (screen - translation) / scale.
            // Example: touch (210,120), translation (10,20), scale 2 gives pt (200,100) and tpt
            // (100,50).
            final float x = event.getX(), y = event.getY();
            PointF pt = new PointF(x - X, y - Y);
            final PointF tpt = new PointF(x/scaleX - X/scaleX, y/scaleX - Y/scaleX);

            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
                // Finger touched something
                case MotionEvent.ACTION_DOWN:
                    // A touch that starts outside the scaled image is ignored. mCurrentPoint stays
                    // null, so the following moves are ignored too.
                    if (!imageContainsPoint(imgW, imgH, scaleX, pt.x, pt.y))
                        return true;

                    PointF[] pts = new PointF[mPoints.size()];
                    pts = mPoints.toArray(pts);
                    // A point is grabbed when the touch lies within a 50 px screen square centered
                    // on its marker; the first match in list order wins.
                    for (int xx = 0; xx < pts.length; xx++)
                    {
                        final float cx = pts[xx].x*scaleX + X;
                        final float cy = pts[xx].y*scaleX + Y;
                        RectF hr = new RectF(cx - 25, cy - 25, cx + 25, cy + 25);
                        if (hr.contains(x, y))
                        {
                            mEditPointIdc = xx;
                            break;
                        }
                    }

                    mCurrentPoint = new PointF(x, y);
                    mOverlayView.invalidate();
                    break;
                // Finger moved more than 1 pixel
                case MotionEvent.ACTION_MOVE:
                    if (mCurrentPoint == null)
                        break;

                    if (!imageContainsPoint(imgW, imgH, scaleX, pt.x, pt.y))
                    {
                        break;
                    }

                    // A grabbed point follows the finger live. The group size is recalculated only
                    // on release.
                    if (mEditPointIdc != -1)
                    {
                        PointF ep = mPoints.get(mEditPointIdc);
                        ep.x = tpt.x;
                        ep.y = tpt.y;
                    }

                    mCurrentPoint = new PointF(x, y);
                    mOverlayView.invalidate();
                    break;
                // Finger released a pressed button
                case MotionEvent.ACTION_UP:
                    mCurrentPoint = null;

                    // The edit index is cleared before it is used, so the next gesture always
                    // starts with no point grabbed.
                    int epIdc = mEditPointIdc;
                    mEditPointIdc = -1;

                    // Releasing a dragged point moves it to the release position and adds no new
                    // point.
                    if (epIdc != -1)
                    {
                        PointF ep = mPoints.get(epIdc);
                        ep.x = tpt.x;
                        ep.y = tpt.y;
                        calcGroupSize();

                        mOverlayView.invalidate();
                        return true;
                    }

                    // A release outside the image adds nothing; the redraw clears the touch
                    // circle.
                    if (!imageContainsPoint(imgW, imgH, scaleX, pt.x, pt.y))
                    {
                        mOverlayView.invalidate();
                        return true;
                    }

                    // This release adds the second point and so completes the reference line. The
                    // dialog asks for its real length, which arrives later through
                    // onActivityResult.
                    if (mPoints.size() == 1)
                    {
                        // Get the line length
                        getLineLength();
                    }                    

                    // Stored in image pixels so the mark stays on the same spot of the target when
                    // the view is panned or zoomed.
                    mPoints.add(tpt);

                    mOverlayView.invalidate();

                    mRevertViewButton.setEnabled(true);

                    calcGroupSize();
                    break;
            }
        }
        else
        {
            ImageView view = (ImageView)v;
            view.setScaleType(ImageView.ScaleType.MATRIX);

            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
               	case MotionEvent.ACTION_DOWN:
               		{
                       // Snapshots the matrix and the down position, then clears any axis lock
                       // from the previous drag.
                       savedMatrix.set(matrix);
                       start.set(event.getX(), event.getY());
                       mode = DRAG;
                       mLockXY = XYFREE;
               		}
                	break;
                // Lifting any finger ends the gesture. A finger left on the screen does not resume
                // dragging until a new down event.
                case MotionEvent.ACTION_POINTER_UP:
                	// fall
               	case MotionEvent.ACTION_UP:
                    mRevertViewButton.setEnabled(true);
               		{
                       mode = NONE;
                       mLockXY = XYFREE;
               		}
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
               		{
                        // Zoom starts only when the fingers are more than 5 px apart, which keeps
                        // the divisor oldDist away from zero. beginZoom re-centers the matrix
                        // before it is saved.
                        oldDist = spacing(event);

                        if (oldDist > 5f)
                        {
                            beginZoom();

                            savedMatrix.set(matrix);
                            midPoint(mid, event);
                            mode = ZOOM;
                        }
               		}
               		break;
               	case MotionEvent.ACTION_MOVE:
                	{
                		if (mode == DRAG)
                		{
	                        float s = spacing(
	    				      	start.x,
	    				      	start.y,
	    				      	event.getX(),
	    				      	event.getY()
	                        );

                            // Movement under 5 px from the down position is ignored, and the axis
                            // lock is not decided until it is exceeded.
                            if (s < 5f)
                                return true;

	                        float nX = event.getX() - start.x;
	                        float nY = event.getY() - start.y;

                            // The lock goes to the dominant axis, and ties go to Y. Example:
                            // (12,-8) locks X, so later moves keep only nX.
                            switch (mLockXY)
                            {
                                case XYFREE:
                                    if (Math.abs(nX) > Math.abs(nY))
                                        mLockXY = LOCKX;
                                    else
                                        mLockXY = LOCKY;
                                    break;
                            }

                            // A move is dropped, leaving the matrix unchanged, unless the
                            // translated image would still cover the view along the locked axis.
                            switch (mLockXY)
                            {
                                case LOCKX:
                                    if (!canX(nX, nY))
                                        return true;
                                    nY = 0;
                                    break;
                                case LOCKY:
                                    if (!canY(nX, nY))
                                        return true;
                                    nX = 0;
                                    break;
                            }

	                        // Starting again from savedMatrix makes the translation the total
	                        // offset from the down position.
	                        matrix.set(savedMatrix);

                            if (view.getLeft() >= -392)
                                matrix.postTranslate(nX, nY);
	                    }
	                    else if (mode == ZOOM)
	                    {                            
	                        // The factor is relative to the spacing at zoom start and is applied
	                        // about the view center. Example: oldDist 100, newDist 150 gives s =
	                        // 1.5, so a saved scale of 2 becomes 3. The candidate is checked on a
	                        // copy so a rejected step changes nothing.
	                        float newDist = spacing(event);
                            float s = newDist / oldDist;

                            if (newDist > 5f)
	                        {
                                Matrix n = new Matrix();
                                n.set(savedMatrix);
                                int ih = mCameraView.getMeasuredHeight();
                                float midX = mCameraView.getMeasuredWidth() / 2;
                                float midY = ih / 2;
                                n.postScale(s, s, midX, midY);
                                float[] f = new float[9];
                                n.getValues(f);
                                float scale = f[Matrix.MSCALE_X];

                                if (scale < 0.5)
                                    return false;
                                if (scale > 10)
                                    return false;

	                            matrix.set(savedMatrix);
                                matrix.postScale(s, s, midX, midY);
	                        }
	                    }
                	}
                	break;
            }

            // The matrix is applied after every event, and the overlay is redrawn so the markers
            // follow the image.
            view.setImageMatrix(matrix);

            mOverlayView.invalidate();
        }

        return true;
	}

	/**
	 * Straight-line distance between two screen points.
	 */
	private float spacing(float px0, float py0, float px1, float py1)
	{
		float x = px0 - px1;
		float y = py0 - py1;
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Distance between pointers 0 and 1. It is called only on a second finger down and on moves in
	 * ZOOM mode, so at least two pointers exist.
	 */
	private float spacing(MotionEvent event)
	{
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Writes the average of pointers 0 and 1 into `point`.
	 */
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Rebuilds the matrix with the drawable centered in the view, then scales it about the view
	 * center by the current scale, discarding any pan. Example: view 1080 wide, image 640 gives cX
	 * = 220; image 1920 gives cX = -420. It does nothing before a frame exists.
	 */
	private void beginZoom()
	{
		if (mCameraView.getDrawable() == null)
    		return;

    	float[] f = new float[9];
        matrix.getValues(f);

        float scaleX = f[Matrix.MSCALE_X];
        int ih = mCameraView.getMeasuredHeight();
        int iw = mCameraView.getMeasuredWidth();
        float iH = (float) mCameraView.getDrawable().getIntrinsicHeight();
        float iW = (float) mCameraView.getDrawable().getIntrinsicWidth();
        float cX, cY;
        if (iW > iw)
            cX = -((iW - iw) / 2f);
        else
            cX = (iw - iW) / 2f;

        if (iH > ih)
            cY = -((iH - ih) / 2f);
        else
            cY = (ih - iH) / 2f;

        matrix = new Matrix();
        matrix.setTranslate(cX, cY);

        matrix.postScale(scaleX, scaleX, iw / 2, ih / 2);
	}

	/**
	 * px and py must already be relative to the image's top-left in screen units. Example: a
	 * 640x480 image at scale 2 has bounds 1280x960, so (1300,10) is outside.
	 */
	private boolean imageContainsPoint(float iw, float ih, float scale, float px, float py)
	{
        iw = (iw * scale);
        ih = (ih * scale);

        RectF bounds = new RectF(0, 0, iw, ih);

        return bounds.contains(px, py);
	}

    /**
     * Tests the candidate translation from savedMatrix. It allows the move only when the image's
     * left edge is at or before 0 and its right edge reaches the view width. Example: view 1080,
     * image 1280 wide: translation -100 passes (right edge 1180), but -300 fails (980). A scaled
     * image narrower than the view never passes.
     */
    private boolean canX(float px, float py)
    {
        // Check Bounds
        Matrix n = new Matrix();
        n.set(savedMatrix);
        n.postTranslate(px, py);
        float[] f = new float[9];
        n.getValues(f);
        final float iX = f[Matrix.MTRANS_X];
        final float iY = f[Matrix.MTRANS_Y];
        final float scaleX = f[Matrix.MSCALE_X];
        final float iH = (imgH * scaleX);
        final float iW = (imgW * scaleX);
        int ih = mCameraView.getMeasuredHeight();
        int iw = mCameraView.getMeasuredWidth();

        return !(iX > 0 || iX + iW < iw);
    }

    /**
     * Same test as canX along the vertical axis: the top edge must be at or above 0 and the bottom
     * edge must reach the view height.
     */
    private boolean canY(float px, float py)
    {
        // Check Bounds
        Matrix n = new Matrix();
        n.set(savedMatrix);
        n.postTranslate(px, py);
        float[] f = new float[9];
        n.getValues(f);
        final float iX = f[Matrix.MTRANS_X];
        final float iY = f[Matrix.MTRANS_Y];
        final float scaleX = f[Matrix.MSCALE_X];
        final float iH = (imgH * scaleX);
        final float iW = (imgW * scaleX);
        int ih = mCameraView.getMeasuredHeight();
        int iw = mCameraView.getMeasuredWidth();

        return !(iY > 0 || iY + iH < ih);
    }

    /**
     * Any value other than PANZOOM or MEASURE recurses with PANZOOM. Entering MEASURE enables
     * revert when points exist; entering PANZOOM leaves the revert button's enabled state
     * unchanged.
     */
    private void setActionMode(int mode)
    {
        actionMode = mode;

        switch (actionMode)
        {
            case PANZOOM:
                mMeasureStateTextView.setVisibility(View.GONE);
                mModeButton.setImageResource(R.drawable.ic_crop_free_black_36dp);
                break;
            case MEASURE:
                if (mPoints.size() != 0)
                    mRevertViewButton.setEnabled(true);
                mMeasureStateTextView.setVisibility(View.VISIBLE);
                updateMeasureState();
                mModeButton.setImageResource(R.drawable.ic_straighten_black_36dp);
                break;
            default:
                setActionMode(PANZOOM);
                break;
        }
    }

    private static final String DIALOG_NUMBER = "number";
    private static final int REQUEST_NUMBER = 0;

    /**
     * Shows the number picker preset to the current mLineLength. The chosen value comes back
     * through onActivityResult with REQUEST_NUMBER.
     */
    private void getLineLength()
    {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        NumberPickerFragment dialog = NumberPickerFragment.createInstance(mLineLength);
        dialog.setTargetFragment(CameraFragment.this, REQUEST_NUMBER);
        dialog.show(fm, DIALOG_NUMBER);   
    }

    /**
     * Picks the prompt from the point count. Fewer than 2 asks for the reference line and hides
     * both values; exactly 2 shows the reference length and leaves visibility unchanged; 3 or more
     * asks for shots and shows both values.
     */
    private void updateMeasureState()
    {
        if (mPoints.size() < 2)
        {
            mGroupSizeTextView.setVisibility(View.GONE);
            mLineLengthTextView.setVisibility(View.GONE);
            mMeasureStateTextView.setText(R.string.strikeLine);
        }
        else if (mPoints.size() == 2)
        {
            mMeasureStateTextView.setText("Length of Line is " + mLineLength + "\".");
        }
        else
        {
            mGroupSizeTextView.setVisibility(View.VISIBLE);
            mLineLengthTextView.setVisibility(View.VISIBLE);
            mMeasureStateTextView.setText(R.string.markShots);
        }
    }

    /**
     * The group size is the largest distance between any two shots (index 2 onwards), scaled by
     * the reference: maxDist / refPixels * mLineLength. It needs at least 4 points. Example: a 200
     * px reference of 1.0 and shots 50 px apart give 0.25". If both reference points coincide, len
     * is 0 and the float division yields Infinity or NaN.
     */
    private void calcGroupSize()
    {
        PointF[] pts = new PointF[mPoints.size()];
        pts = mPoints.toArray(pts);
       
        updateMeasureState();

        // Disabling revert only on an empty list means a new point or a drag must enable it again.
        if (pts.length == 0 )
        {   
            mRevertViewButton.setEnabled(false);
        }

        mLineLengthTextView.setText(String.format(Locale.US, "%.2f\"", Float.valueOf(mLineLength)));

        if (pts.length < 4)
        {
           mGroupSizeTextView.setText(R.string.groupSize);
           return; 
        }

        // Calculated Distance For Line
        float len = CalcLengthOfLineFor(pts[0], pts[1]);

        // Find largest length for shots, point index [2 -> n]
        float dist = 0f;
        // Checks every ordered pair of shots, so each pair is measured twice, and a point paired
        // with itself yields 0.
        for (int x = 2; x < pts.length; x++)
        {
            PointF pt0 = pts[x];
            for (int y = 2; y < pts.length; y++)
            {
                PointF pt1 = pts[y];
                float d = CalcLengthOfLineFor(pt0, pt1);
                if (d > dist)
                    dist = d;
            }
        }
        float D = dist;
        
        // Scale by the reference line length
        D = D/len;
        D = D*mLineLength;
        
        // Round it 
        String groupSizeAsString = String.format(Locale.US, "%.2f\"", Float.valueOf(D));
        
        mGroupSizeTextView.setText(groupSizeAsString);
    }
    
    /**
     * Euclidean distance in whatever units the points use; here, image pixels.
     */
    private static float CalcLengthOfLineFor(PointF pt0, PointF pt1)
    {
        final float d = (float)Math.sqrt(Math.pow(pt0.x - pt1.x, 2) + Math.pow(pt0.y - pt1.y, 2));

        return d; 
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Restarts polling when connected. If a recording timer exists, it is recreated with the last
     * ticked remaining time, so the countdown resumes with one-second granularity.
     */
    @Override
    public void onResume()
    {
        super.onResume();

		if (sConnected)
		    startUpdating();
        if ((sTimer != null))
        {
        	stopTimer();
        	startTimer(sTimeRemaining);
        }
    }

    /**
     * Only polling stops here; an in-flight LoadImageTask still completes, and a recording keeps
     * running.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        sUpdate = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Builds the JPEG URL and the user:password string from preferences, with the constants as
     * defaults. It then starts a thread that, while sUpdate holds, launches a LoadImageTask
     * whenever none is in flight and sleeps 33 ms after each launch, so at most about 30 requests
     * per second.
     */
    private void startUpdating()
    {
        sUpdate = true;
        String address = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("cameraAddress", null);
        if (address != null)
        {
            String url = "http://" + address + URLPATH;
            CameraFragment.sURL = url;
            CameraFragment.sCredentials = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(SettingsFragment.PREF_USERNAME, USERNAME)
                    + ":" + PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(SettingsFragment.PREF_PASSWORD, PASSWORD);
            new Thread()
            {
                public void run()
                {
                    Log.d(TAG, "Thread will enter!");
                    while (sUpdate)
                    {
                        // While a load is in flight, the thread spins with 1 ms sleeps, so only
                        // one request is ever outstanding.
                        if (sTX)
                        {
                            try
                            {
                                sleep(1);
                            }
                            catch (Exception ie)
                            {}
                            continue;
                        }

                        // The flag is set before the task is launched, so the loop cannot start a
                        // second request. onPostExecute or an error path clears it.
                        sTX = true;
                        new CameraFragment.LoadImageTask().execute();
                        try
                        {
                            sleep(33);
                        }
                        catch (Exception ie)
                        {}
                    }
                    Log.d(TAG, "Thread did exit!");
                }
            }.start();
        }
    }

    /**
     * Performs one authenticated HTTP GET for the camera JPEG. A non-200 response or a connection
     * failure stops polling, disconnects on the UI thread and shows a toast naming the failure.
     */
    private class LoadImageTask extends AsyncTask<Void, Void, Bitmap>
    {
        protected Bitmap doInBackground(Void... params)
        {
        	InputStream is = null;
        	
            try
            {
                URL url = new URL(sURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout is 10 s and connect timeout is 15 s. When either expires, an
                // IOException stops polling and disconnects.
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setInstanceFollowRedirects(true);
                // Credentials from the settings are sent as HTTP Basic auth. NO_WRAP keeps the
                // encoded value on one header line.
                byte[] bytes = sCredentials.getBytes();
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP));
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                final int response = conn.getResponseCode();
                // Only a 200 response is decoded. BitmapFactory returns null for a body it cannot
                // decode, which onPostExecute shows as an empty view.
                if (response == 200)
                {
                    is = conn.getInputStream();
                    Bitmap b = BitmapFactory.decodeStream(is);
                    conn.disconnect();
                    return b;
                }
                else
                {
                    // Polling state is cleared on this thread first. performDisconnect and the
                    // toast must run on the UI thread, so they are posted.
                    sUpdate = false;
                    sTX = false;
                    getActivity().runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                        	performDisconnect();
                        	
                            Toast.makeText(getActivity(), response + " ERR", Toast.LENGTH_LONG).show();
                        }
                    });
                    conn.disconnect();
                }
            }
            catch (ConnectException ce)
            {
                // ConnectException is caught before SocketException, and both before IOException,
                // because each is a subclass of the next.
                sUpdate = false;
                sTX = false;
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	performDisconnect();
                    	
                        Toast.makeText(getActivity(), "ECONNREFUSED", Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (SocketException se)
            {
            	// Host Unreachable
                sUpdate = false;
                sTX = false;
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	performDisconnect();
                    	
                        Toast.makeText(getActivity(), "EHOSTUNREACH", Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (IOException ioe)
            {
                // A timeout, an unknown host or a malformed address
                sUpdate = false;
                sTX = false;
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                    	performDisconnect();

                        Toast.makeText(getActivity(), "IOERR", Toast.LENGTH_LONG).show();
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The input stream is closed on every path, including after a successful decode.
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread for every request, including ones that returned null. A snapshot
         * waits for a frame that decoded.
         */
        protected void onPostExecute(Bitmap result)
        {
            // result may be null after a failed request, which leaves the view empty.
            mCameraView.setImageBitmap(null);
            mCameraView.setImageBitmap(result);

            // The first frame after connect or reset centers the image and records its pixel size
            // for hit tests and bounds checks.
            if (firstFrame)
            {
                firstFrame = false;
                initCameraView();
            }

            // The snapshot is composed at the frame's native resolution. Because the points are in
            // image pixels, the markers are drawn with an identity mapping, with scale 1 and no
            // translation.
            if (sTakeSnapshot && result != null)
            {
                sTakeSnapshot = false;

                boolean success = true;

                // Draws into a fresh mutable ARGB_8888 copy, because a bitmap from BitmapFactory
                // is immutable by default.
                Bitmap b = Bitmap.createBitmap(result.getWidth(), result.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);

                canvas.drawBitmap(result, 0, 0, null);                

                final float X = 0f;
                final float Y = 0f;
                final float scaleX = 1f;
                final float xoffset = 10 * scaleX;
                final float yoffset = 10 * scaleX;

                Paint p = new Paint();
                p.setColor(Color.RED);
                p.setStrokeWidth(2 * scaleX);
                p.setStyle(Paint.Style.STROKE);

                // Draw The Line Ends Of Path If Possible And Then Points
                PointF[] pts = new PointF[mPoints.size()];
                pts = mPoints.toArray(pts);
                if (pts.length > 0)
                {
                    final PointF pt0 = new PointF(pts[0].x * scaleX + X, pts[0].y * scaleX + Y);
                    canvas.drawLine(pt0.x - xoffset, pt0.y - yoffset, pt0.x + xoffset, pt0.y + yoffset, p);
                    canvas.drawLine(pt0.x + xoffset, pt0.y - yoffset, pt0.x - xoffset, pt0.y + yoffset, p);
                }
                if (pts.length > 1)
                {
                    final PointF pt0 = new PointF(pts[0].x * scaleX + X, pts[0].y * scaleX + Y);
                    final PointF pt1 = new PointF(pts[1].x * scaleX + X, pts[1].y * scaleX + Y);
                    canvas.drawLine(pt1.x - xoffset, pt1.y - yoffset, pt1.x + xoffset, pt1.y + yoffset, p);
                    canvas.drawLine(pt1.x + xoffset, pt1.y - yoffset, pt1.x - xoffset, pt1.y + yoffset, p);
                    canvas.drawLine(pt0.x, pt0.y, pt1.x, pt1.y, p);
                }
                for (int x = 2; x < pts.length; x++)
                {
                    float cx = pts[x].x * scaleX + X;
                    float cy = pts[x].y * scaleX + Y;
                    canvas.drawLine(cx - xoffset, cy, cx + xoffset, cy, p);
                    canvas.drawLine(cx, cy - yoffset, cx, cy + yoffset, p);
                }

                Paint pText = new Paint();
                pText.setColor(Color.BLACK);
                pText.setStyle(Paint.Style.FILL_AND_STROKE);
                pText.setTextSize(28);

                Paint pBackground = new Paint();
                pBackground.setColor(0x99FFFFFF);
                pBackground.setStyle(Paint.Style.FILL);

                // The on-screen labels are copied onto 50 px translucent bands at the bottom: line
                // length at the left, group size at the right. The text baseline sits 15 px above
                // the bottom edge.
                String text = mLineLengthTextView.getText().toString();
                float tw = pText.measureText(text);
                canvas.drawRect(0, canvas.getHeight() - 50, tw + 10, canvas.getHeight(), pBackground);
                canvas.drawText(text, 5, canvas.getHeight() - 15, pText);

                text = mGroupSizeTextView.getText().toString();
                tw = pText.measureText(text);
                canvas.drawRect(canvas.getWidth() - tw - 10, canvas.getHeight() - 50, canvas.getWidth(), canvas.getHeight(), pBackground);
                canvas.drawText(text, canvas.getWidth() - tw - 5, canvas.getHeight() - 15, pText);

                // The snapshot is saved under a random name in app-private storage.
                // SnapshotActivity is opened with its name and path only when both the write and
                // the close succeeded.
                String filename = UUID.randomUUID().toString() + ".jpg";
                FileOutputStream os = null;
                try
                {
                    os = getActivity().openFileOutput(filename, Context.MODE_PRIVATE);
                    b.compress(Bitmap.CompressFormat.JPEG, 100, os);
                }
                catch (Exception ignored)
                {
                    success = false;
                }
                finally
                {
                    if (os != null)
                    {
                        try
                        {
                            os.close();
                        }
                        catch (Exception ignored)
                        {
                            success = false;
                        }
                    }
                }

                if (success)
                {
                    Intent i = new Intent(getActivity(), SnapshotActivity.class);
                    String filepath = getActivity().getFileStreamPath(filename).getAbsolutePath();
                    i.putExtra(SnapshotFragment.SNAPSHOT_FILENAME, filename);
                    i.putExtra(SnapshotFragment.SNAPSHOT_FILEPATH, filepath);
                    startActivity(i);
                }
            }

            // sTX is cleared last, on the UI thread, so the next poll waits until any snapshot has
            // been saved.
            sTX = false;
        }
    }

    /**
     * sTimer counts down the maximum recording length, and sTimeRemaining holds the last ticked
     * value so onResume can restart it.
     */
    private static CountDownTimer sTimer = null;
    private static long sTimeRemaining = 0;
    private View mProgressContainer = null;
    /**
     * True from EncodeTask's onPreExecute to its onPostExecute; the back handler checks it.
     */
    private static boolean sEncoding = false;   
    
    /**
     * Private file that holds the raw H.264 stream as start-code-separated NAL units. The record
     * thread writes it, and EncodeTask reads it and then deletes it.
     */
    private static final String TMP_STREAM_FN = "stream.dat";
    
    /**
     * Cancels the timer but keeps sTimeRemaining, so onResume can continue the countdown.
     * clearTimer below also zeroes it, for when recording ends.
     */
    private void stopTimer()
    {
    	if (sTimer != null)
    	{
    		sTimer.cancel();
    		sTimer = null;
    	}
    }
    
    private void clearTimer()
    {
    	if (sTimer != null)
    	{
    		sTimer.cancel();
    		sTimer = null;
    		sTimeRemaining = 0;
    	}
    }
    
    /**
     * Stores the remaining time every second. When the countdown ends it stops recording, exactly
     * like pressing the button.
     */
    private void startTimer(long duration)
    {
    	sTimer = new CountDownTimer(duration, 1000 /*ms*/)
        {
            public void onTick(long millisUntilFinished)
            {
            	sTimeRemaining = millisUntilFinished;
            }

            public void onFinish()
            {
            	sTimeRemaining = 0;
                
                stopRecording();
            }
        }.start();
    }

    /**
     * True while the record thread runs. EncodeTask waits for it to clear before reading the temp
     * file.
     */
    private static volatile boolean sRecording = false;
    
    /**
     * Non-null while a recording session is open; the record button, performDisconnect and
     * onCreateView test it.
     */
    private static RtspStream stream = null;
    /**
     * Passed to the muxer as the video track's timescale.
     */
    private static final int TIMESCALE = 20;

    /**
     * EncodeTask is started first; its background part waits on sRecording. The stream is then
     * closed, onClosed sets the flag to 0, and the record thread leaves its loop and clears
     * sRecording, which lets encoding proceed.
     */
    private void stopRecording()
    {
        if (stream != null)
        {
        	new EncodeTask().execute();
        	
            mRecordButton.setEnabled(false);
            mRecordButton.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);

            try
            {
            	stream.close();
            }
            catch (MediaException e)
            {
            	e.printStackTrace();
            }
            stream = null;
        }
    }

    /**
     * maxDuration is in seconds and defaults to 30, giving 30000 ms. The RTSP session uses a 1 MiB
     * direct buffer. The frame callback ignores its frames; the video is instead read by the
     * thread below from a UDP socket on port 6970.
     */
    private void startRecording() throws Exception
    {
        int maxDuration = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("maxDuration", 30);
        sTimeRemaining = (maxDuration * 1000);

        String address = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("cameraAddress", null);
        if (address != null)
        {
            String url = "rtsp://" + address + RTSPPATH;
            
            stream = new RtspStream(ByteBuffer.allocateDirect(1024*1024), new URI(url));
            
            // Holds the stream state as 1 opening, 2 open or 0 closed. It is a single-element
            // array so the anonymous listener can change it and the thread can read it.
            final int[] flags = {1};
            stream.addListener(new StreamListener()
            {

				@Override
				public void onOpening(Stream stream)
				{
					Log.d(TAG, "Opening Stream");
				}

				@Override
				public void onOpen(Stream stream)
				{
					Log.d(TAG, "Stream Open");
					
					flags[0] = 2;
				}

				@Override
				public void onClosed(Stream stream, Throwable error)
				{
					Log.d(TAG, "Stream Closed");
					
					flags[0] = 0;
					
					if (error != null)
						error.printStackTrace();
				}
            	
            });
            stream.setCallback(new MediaSourceCallback<RtspMessage>(){

				@Override
				public void onFrame(MediaSource<RtspMessage> source, RtspMessage frame)
				{
				}
            	
            });
            
            // The timer starts only after open() returns, and the button is re-enabled so the same
            // press target can stop the recording.
            stream.open();
            
            startTimer(sTimeRemaining);

            mRecordButton.setEnabled(true);

            new Thread()
            {
                public void run()
                {
                    Log.d(TAG, "Record Thread did enter!");
                    
                    sRecording = true;
                    
                    DatagramSocket s = null;
                    // Each datagram is received into this 15000-byte buffer, and receive()
                    // truncates any larger one.
                    byte[] buffer = new byte[15000];
                    
                    FileOutputStream fos = null;
                    
                    
                    try
                    {
                        // The old temp file is removed, then a first start code (00 00 00 01) is
                        // written, so every NAL unit in the file is preceded by a start code.
                        CameraFragment.this.getActivity().deleteFile(TMP_STREAM_FN);
                        fos = CameraFragment.this.getActivity().openFileOutput(TMP_STREAM_FN, Context.MODE_PRIVATE);
                        // Start code
                        fos.write(0);
                        fos.write(0);
                        fos.write(0);
                        fos.write(1);
                        
                        // The 5 s timeout ends the loop through SocketTimeoutException if no
                        // packet arrives for that long, including after the stream closes.
                        s = new DatagramSocket(6970);
                        s.setSoTimeout(5000); // will throw socket timeout eventually
                        
                        // Runs until the stream reports closed. While it is still opening, the
                        // thread spins with 1 ms sleeps instead of reading the socket.
                        while (flags[0] != 0)
                        {
                        	// Wait until the stream is open
                        	if (flags[0] == 1)
                        	{
                        		try
	                            {
	                                sleep(1);
	                            }
	                            catch (Exception ie)
	                            {
	                            }

                        		continue;
                        	}
  	
                        	
                    		DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                    		s.receive(p);

                    		// The NAL type is read from the first byte of the RTP payload.
                    		SimpleRTPPacket rtp = new SimpleRTPPacket(p.getData(), p.getLength());
                    		SimpleNALHeader nuh = new SimpleNALHeader(rtp.getNALHeader());
                    		
                    		switch (nuh.Type)
                    		{
	                    		// A fragmented NAL unit is reassembled. The start fragment
	                    		// rebuilds a NAL header from 0x60 (nal_ref_idc 3) plus the type in
	                    		// the FU header; type 5 gives 0x65. Every fragment skips its 2
	                    		// leading bytes, the FU indicator and FU header. The end fragment
	                    		// adds the next start code.
	                    		case 28:  	// FU-A
	                    			{
	                    				SimpleFUHeader fuh = new SimpleFUHeader(rtp.getFUHeader());
	                    				byte fnh = 0;
	                    				
	                    				// Start of Fragmented
	                    				if (fuh.S == 1 && fuh.E == 0)
	                    				{
	                    					fnh |= 0x60;
	                    					fnh |= fuh.Type;
	                    					fos.write(fnh);
	                    					
	                    					fos.write(rtp.payload, 2, rtp.payload.length - 2);
	                    				}
	                    				// End of Fragmented
	                    				else if (fuh.S == 0 && fuh.E == 1)
	                    				{
	                    					fos.write(rtp.payload, 2, rtp.payload.length - 2);
	                    					
	                    					// Next Frame
	                    					fos.write(0);
	                    					fos.write(0);
	                    					fos.write(0);
	                    					fos.write(1);
	                    				}
	                    				// Middle of Fragmented
	                    				else
	                    				{
	                    					fos.write(rtp.payload, 2, rtp.payload.length - 2);
	                    				}
	                    			}
	                    			break;
	                    		// Unfragmented slice, SPS and PPS packets carry their own header
	                    		// byte, so the whole payload is written, followed by the next start
	                    		// code. NAL types not listed here are never written to the file.
	                    		case 1:     // Slice
	                    		case 5:     // IDR slice
	                    		case 7:     // Sequence Parameter Set (SPS)
	                    		case 8:     // Picture Parameter Set (PPS)
	                    			{
	                    				// Write NAL U
	                    				fos.write(rtp.payload);
	                    				
	                    				// Next Frame
			                    		fos.write(0);
			                    		fos.write(0);
			                    		fos.write(0);
			                    		fos.write(1);
	                    			}
	                    			break;
	                    		default:
	                    			break;
                    		}
                        }
                    }
                    catch (SocketException see)
                    {
                    	// Any socket error, timeout or IO error ends the recording by closing the
                    	// flag; the finally block closes the socket and the file.
                    	flags[0] = 0;
                    }
                    catch (SocketTimeoutException ste)
                    {	
                    	flags[0] = 0;
                    }
                    catch (IOException ioe)
                    {
                    	flags[0] = 0;
                    	
                    	ioe.printStackTrace();
                    }
                    finally
                    {
                        if (s != null)
                        	s.close();
                        try
                        {
                        	// If the file was never opened, fos is null and the close throws;
                        	// catching Exception absorbs that.
                        	fos.close();
                        }
                        catch (Exception e)
                        {
                        	e.printStackTrace();
                        }
                    }

                    Log.d(TAG, "Record Thread did exit!");
                    
                    // Cleared only after the file is closed, so EncodeTask never muxes a
                    // half-written file.
                    sRecording = false;
                }
            }.start();
        }
    }
    
    /**
     * Copies the raw temp stream to public Downloads as <timestamp>.dat. The media-scan broadcast
     * is sent even if the copy failed.
     */
    private void dumpDat()
    {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String dt = sdf.format(d);
        String fn = String.format("%s.dat", dt);
                
		FileOutputStream fos = null;
		
        File of = new File(path, fn);
        
        try
        {
        	fos = new FileOutputStream(of.getAbsolutePath()); 
        	
        	FileInputStream fis = getActivity().openFileInput(TMP_STREAM_FN);
        	byte b[] = new byte[1024];
        	int n;
            
        	while ((n = fis.read(b)) != -1)
        		fos.write(b, 0, n);
        	
            fis.close();
            fos.close();
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(of)));
        }    	    	
    }

    /**
     * Walks the Annex-B file frame by frame. JCodec's wipePS strips SPS and PPS units from each
     * frame, and encodeMOVPacket turns start codes into length prefixes as MP4 requires. After the
     * last frame, the sample entry is built from the parser's SPS and PPS.
     */
    private static void mux(FramesMP4MuxerTrack track, File f) throws IOException, NullPointerException
    {
    	MappedH264ES es = new MappedH264ES(NIOUtils.map(f));
    	ArrayList<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
        ArrayList<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();
        Packet frame;
        while ((frame = es.nextFrame()) != null)
        {
        	ByteBuffer data = NIOUtils.duplicate(frame.getData());
            H264Utils.wipePS(data, spsList, ppsList);
            H264Utils.encodeMOVPacket(data);

            MP4Packet pkt = new MP4Packet(new Packet(frame, data), frame.getPts(), 0);
            track.addFrame(pkt);
        }

        addSampleEntry(track, es.getSps(), es.getPps());
    }

    private static void addSampleEntry(FramesMP4MuxerTrack track, SeqParameterSet[] spss, PictureParameterSet[] ppss)
    {
        // Only the first SPS is used. If the stream held none, the array access throws
        // IndexOutOfBoundsException, which EncodeTask reports as code 5.
        SeqParameterSet sps = spss[0];
        // Size is macroblock counts times 16, with no cropping: pic_width_in_mbs_minus1 = 79 gives
        // 1280 px.
        Size size = new Size((sps.pic_width_in_mbs_minus1 + 1) << 4, H264Utils.getPicHeightInMbs(sps) << 4);
        SampleEntry se = MP4Muxer.videoSampleEntry("avc1", size, "JCodec");
        // Profile and level come from the first SPS, with profile compatibility 0 and a 4-byte NAL
        // length size; every SPS and PPS is serialized into the box.
        avcC = new AvcCBox(sps.profile_idc, 0, sps.level_idc, 4, write(spss), write(ppss));
        se.add(avcC);

        track.addSampleEntry(se);
    }

    /**
     * Serializes each PPS into its own 1024-byte buffer, then flips it so the buffer spans exactly
     * the written bytes.
     */
    private static List<ByteBuffer> write(PictureParameterSet[] ppss)
    {
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();
        for (PictureParameterSet pps : ppss)
        {
            ByteBuffer buf = ByteBuffer.allocate(1024);
            pps.write(buf);
            buf.flip();
            result.add(buf);
        }
        return result;
    }

    /**
     * Same as the PPS overload, for sequence parameter sets.
     */
    private static List<ByteBuffer> write(SeqParameterSet[] spss)
    {
        List<ByteBuffer> result = new ArrayList<ByteBuffer>();
        for (SeqParameterSet sps : spss)
        {
            ByteBuffer buf = ByteBuffer.allocate(1024);
            sps.write(buf);
            buf.flip();
            result.add(buf);
        }
        return result;
    }
    
    /**
     * Returns {1, 0} on success, or 0 plus a code: 1 means the record thread did not finish within
     * 30 s, 2 a NullPointerException while muxing, 3 the output file was not found, 4 another
     * IOException, and 5 an index out of bounds. The code is shown as ERR=n.
     */
    private class EncodeTask extends AsyncTask<Void, Void, int[]>
    {
        @Override
        protected int[] doInBackground(Void... arg0)
        {
            int[] success = new int[2];
            success[0] = 1; // Success

            Log.d(TAG, "EncodeTask did Enter");

            Log.d(TAG, "Waiting on Record Stream");

            Date now = new Date();
            // Spins until the record thread clears sRecording and gives up after 30 s. That thread
            // can take up to its 5 s socket timeout to notice the close.
            while (sRecording)
            {
                Date future = new Date();
                if (((future.getTime() - now.getTime()) / 1000) >= 30)
                {
                    success[0] = 0; // fail
                    success[1] = 1; // error condition
                    break;
                }
            }

            // On timeout, code 1, the temp file is not deleted, because the deletion is inside
            // this block.
            if (success[0] != 0)
            {
                // The MP4 is named with a 14-digit local timestamp in the public Movies directory.
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                // Get the current date
                Date d = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String dt = sdf.format(d);
                // Create the mp4
                String fn = String.format("%s.mp4", dt);
                File out = new File(path, fn);
                // Get stream
                String inPath = getActivity().getFileStreamPath(TMP_STREAM_FN).toString();
                File in = new File(inPath);
                
                // Write to disk
                SeekableByteChannel file = null;
                MP4Muxer muxer = null;
                try 
                {
                    // Order matters: open the channel, create the muxer, add the video track, add
                    // every frame, then writeHeader once all frames are known.
                    file = NIOUtils.writableFileChannel(out);
                    muxer = new MP4Muxer(file);
                    FramesMP4MuxerTrack track = muxer.addTrack(TrackType.VIDEO, TIMESCALE);
                    mux(track, in);
                    muxer.writeHeader();
                    file.close();
                }
                catch (NullPointerException npe) 
                {
                    // Tries to finish the file with whatever was muxed, ignoring failures while
                    // doing so, and reports code 2.
                    npe.printStackTrace();
                    try 
                    {
                        muxer.writeHeader();
                        file.close();
                    } 
                    catch (IOException ioe) 
                    {
                        // Error Closing File Ignore
                    } 
                    catch (IndexOutOfBoundsException ex) 
                    {
                        // Error Closing File Ignore
                    }
                    
                    success[0] = 0; // fail
                    success[1] = 2; // error condition
                } 
                catch (FileNotFoundException e) 
                {
                    e.printStackTrace();
                    
                    success[0] = 0; // fail
                    success[1] = 3; // error condition
                }
                catch (IOException e) 
                {
                    e.printStackTrace();
                    
                    success[0] = 0; // fail
                    success[1] = 4; // error condition
                } 
                catch (IndexOutOfBoundsException e) 
                {
                    e.printStackTrace();
                    
                    success[0] = 0; // fail
                    success[1] = 5; // error condition
                } 
                finally 
                {
                	// Closes the channel quietly even if it is already closed. The media scanner
                	// is notified whether or not the mux succeeded.
                	NIOUtils.closeQuietly(file);
                	getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                }
                
                // The temp stream is removed after any mux attempt, whatever its outcome.
                in.delete();                
                
                Log.d(TAG, "EncodeTask did Exit");
            }

            return success;
        }

        /**
         * Runs on the UI thread before the background work. It sets sEncoding for the back
         * handler, calls Screen.lockOrientation (undone in onPostExecute), and shows the progress
         * view.
         */
        protected void onPreExecute()
        {
            sEncoding = true;

            Screen.lockOrientation(getActivity());
            mProgressContainer.setVisibility(View.VISIBLE);

            mRecordButton.setEnabled(false);
            Toast.makeText(getActivity(), "Saving Recording.", Toast.LENGTH_LONG).show();
        }

        /**
         * Undoes onPreExecute and reports the outcome from result[0], with the error code taken
         * from result[1].
         */
        protected void onPostExecute(int[] result)
        {
            sEncoding = false;

            Screen.unlockOrientation(getActivity());

            mProgressContainer.setVisibility(View.INVISIBLE);
            mRecordButton.setEnabled(true);

            if (result[0] == 1)
            {
                Toast.makeText(getActivity(), "Recording Saved.", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Error Encountered
                Toast.makeText(getActivity(), "Error Encountered. ERR=" + result[1], Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resets the view so the first frame re-centers the image, marks the fragment connected,
     * enables the controls and starts polling. Revert stays disabled until the user changes the
     * view.
     */
    private void performConnect()
    {
        Log.d(TAG, "performConnect()");

        resetScaling();

        sConnected = true;

        mRevertViewButton.setEnabled(false);
        mRecordButton.setEnabled(true);
        mTakeSnapshotButton.setEnabled(true);
        mConnectButton.setImageResource(R.drawable.ic_visibility_off_black_36dp);
        mModeButton.setEnabled(true);
        mBackgroundContainer.setVisibility(View.GONE);

        startUpdating();
    }

    /**
     * Centers the frame at scale 1 using integer math: offset = (view - image) / 2, negative when
     * the image is larger. Example: a 1080x1920 view and a 640x480 image give (220, 720).
     * savedMatrix is synced so the next gesture starts from the centered state.
     */
    private void initCameraView()
    {
        if (mCameraView.getDrawable() == null)
            return;

        int ih = mCameraView.getMeasuredHeight();
        int iw = mCameraView.getMeasuredWidth();
        int iH = mCameraView.getDrawable().getIntrinsicHeight();
        int iW = mCameraView.getDrawable().getIntrinsicWidth();
        int cX, cY;
        if (iW > iw)
            cX = -((iW - iw) / 2);
        else
            cX = (iw - iW) / 2;

        if (iH > ih)
            cY = -((iH - ih) / 2);
        else
            cY = (ih - iH) / 2;

        imgW = (float) iW;
        imgH = (float) iH;

        matrix = new Matrix();
        matrix.setTranslate(cX, cY);
        savedMatrix.set(matrix);
        mCameraView.setImageMatrix(matrix);

        mOverlayView.invalidate();
    }

    /**
     * Returns every pan and zoom field to its start value and zeroes the image size, so hit tests
     * fail until the next frame. setImageMatrix(null) restores the identity transform.
     */
    private void resetScaling()
    {
        matrix = new Matrix();
        savedMatrix = new Matrix();
        start = new PointF();
        mid = new PointF();
        oldDist = 1f;
        oldScale = 1f;
        lastScale = 1f;
        imgW = 0;
        imgH = 0;
        firstFrame = true;

        mCameraView.setImageMatrix(null);
        mCameraView.setScaleType(ImageView.ScaleType.MATRIX);

        mRevertViewButton.setEnabled(false);
    }

    /**
     * Stops any recording first, which starts encoding. It disables every control, including
     * connect, clears the points, returns to PANZOOM and stops polling; DisconnectTask finishes
     * the job.
     */
    private void performDisconnect()
    {
        Log.d(TAG, "performDisconnect()");

        if (stream != null)
        {
            clearTimer();
            stopRecording();
        }

        mConnectButton.setEnabled(false);
        mTakeSnapshotButton.setEnabled(false);
        mRecordButton.setEnabled(false);
        mRevertViewButton.setEnabled(false);
        mModeButton.setEnabled(false);
        mPoints = new ArrayList<PointF>();
        mOverlayView.invalidate();
        mGroupSizeTextView.setText(R.string.groupSize);
        mGroupSizeTextView.setVisibility(View.GONE);
        mLineLengthTextView.setVisibility(View.GONE);
        setActionMode(PANZOOM);
        mMeasureStateTextView.setVisibility(View.GONE);
        mBackgroundContainer.setVisibility(View.VISIBLE);

        sUpdate = false;

        mRecordButton.getBackground().setColorFilter(0xFF0FF000, PorterDuff.Mode.MULTIPLY);

        // The final steps wait in DisconnectTask until no image load is pending, so a late frame
        // cannot repaint after the view is cleared.
        new DisconnectTask().execute();
    }

    private class DisconnectTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Spins on a background thread until the in-flight LoadImageTask clears sTX. Only then
         * does onPostExecute clear the view, mark the fragment disconnected and re-enable the
         * connect button.
         */
        @Override
        protected Void doInBackground(Void... arg0)
        {
            while (sTX); // Busy-wait until the pending image load finishes

            return null;
        }

        protected void onPostExecute(Void result)
        {
            mCameraView.setImageBitmap(null);

            sConnected = false;
            mConnectButton.setImageResource(R.drawable.ic_visibility_black_36dp);
            mConnectButton.setEnabled(true);
        }
    }
}
