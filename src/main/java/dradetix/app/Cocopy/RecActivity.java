/*
 * Records mono 16-bit audio from the microphone into a temporary raw file, loads WAV, raw, AIFF
 * and MP3 files, draws the waveform with trim handles and a play marker on a SurfaceView, plays
 * the trimmed range and saves it as a WAV file. Loading runs on a worker thread, and a Handler
 * then resets the trim range and redraws on the UI thread. Playback is pull-driven: each periodic
 * notification from the AudioTrack calls one BlockWrite method, which hands the track the next
 * block and moves the play marker. Sample data sits either in byteData2 or, when that array cannot
 * be allocated (SwMem), in a direct ByteBuffer, a memory-mapped file or a RandomAccessFile. Most
 * methods share CpPos, plength, TrimX, Pos0 and LineWidth, and open_audioTrack must run before
 * play so that the block buffers exist.
 */
package dradetix.app.Cocopy;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecord.OnRecordPositionUpdateListener;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Most positions are kept in frames (TrimX, Pos0, mSample), while CpPos and plength are byte
 * offsets into the sample data; converting between them always goes through block, the bytes per
 * frame.
 */
public class RecActivity extends Activity implements Runnable, FileSelectionDialogEx.OnFileSelectListener
{
	/**
	 * Passed to startActivityForResult for the settings screen; onActivityResult checks only the
	 * result code, not this value.
	 */
	private final int REQUEST_CODE = 0;
	/**
	 * Microphone recorder built once in onCreate at Recsamples Hz, mono, 16-bit.
	 */
	private AudioRecord record = null;
	/**
	 * audioTrack is the track in use; open_audioTrack points it at audioTrack1 for mono data or
	 * audioTrack2 for stereo data.
	 */
	private AudioTrack audioTrack = null, audioTrack1 = null, audioTrack2 = null;
	/**
	 * tmpfile receives the raw recording and tmpfile2 the WAV decoded from an MP3; finish deletes
	 * both.
	 */
	private File tmpfile,tmpfile2;
	/**
	 * Read handles on the loaded file when its samples are not held in byteData2: tmpis is used by
	 * playback and saving, tmpis2 by waveform drawing, so the two never move each other's file
	 * pointer.
	 */
	private RandomAccessFile tmpis = null,tmpis2 = null;
	/**
	 * Read-only mapping of the loaded file, kept only when the direct buffer Bbuffer could not be
	 * allocated.
	 */
	MappedByteBuffer Mapbuffer = null;
	ByteBuffer	Bbuffer = null;
	private FileOutputStream tmpos = null;
	/**
	 * sVch and Svsamples record the channel count and rate the current track was built for; the
	 * starting -1 makes the first play build a track.
	 */
	private int svX, sVch = -1, Svsamples = 0;
	private int savCenterPos;
	/**
	 * CpPos is the byte offset of the next byte to hand to the track; MarkPos is where the red
	 * play line is drawn; ModeMark is the touch mode: 0 start handle, 1 end handle, 2 plain drag,
	 * 3 pinch.
	 */
	private int CpPos = 0, MarkPos, ModeMark;
	private boolean Loop = false;
	/**
	 * mSample is the frame count of the loaded data and Seektop the byte offset where sample data
	 * starts inside the file, added to every file or buffer read.
	 */
	private int mSample, Seektop;
	private byte[] byteData, byteData2;
	/**
	 * pitch is picth0 raised to the spinner value and speed is the number picker value divided by
	 * 100; both start at 1.0, which selects the unprocessed playback path.
	 */
	private double scale = 1.0, pitch = 1.0, speed = 1.0, picth0 = 1.05946309;
	private int samples = 44100, Recsamples = 44100, Svmk = -1;
	/**
	 * block is bytes per frame (ch times 2), plength the byte offset where playback ends, Pos0 the
	 * first frame shown at the left edge, mmax the peak for the level meter, and Seido the last
	 * argument handed to the native init call.
	 */
	private int ch = 2, bit = 2, block = 4, plength = 0, Pos0 = 0, input_buff_size, SurfaceH, SurfaceW, mmax, Seido = 2;
	private int framesize = 1024;
	private double LineWidth = 1.0;
	/**
	 * selX holds the pixel x of the start and end trim lines, TrimX the frame indices they stand
	 * for.
	 */
	private int[] selX = new int[2], TrimX = new int[] { 0 , 0 };
	private ScaleGestureDetector _gestureDetector;
	private SurfaceView mSurfaceView;
	private DrawDisp dd;
	private Bitmap bmp = null;
	private Canvas bmpCanvas;
	/**
	 * SwRec is true while recording; SwMem is true when the samples are read from Bbuffer,
	 * Mapbuffer or tmpis instead of byteData2.
	 */
	private boolean SwRec, SwMem = false, Swseek = false;
	/**
	 * buff0 stays zero and is written as a silent block; buff1 holds the block sent to the track;
	 * buffw, sized BufsizeB*3+256, stages input read at speeds above 1.
	 */
	private byte[] buff0, buff1, buffw, inputBuffer;
	/**
	 * Size of the trim handle triangles; surfaceCreated resets bottom to half the view height.
	 */
	private Rect MarkRect = new Rect(0, 0, 26, 60);
	/**
	 * Vertical band of the end handle at the bottom of the view, computed in surfaceChanged.
	 */
	private int posTo, posbottom;
	private String tmppath, tmppath2;
	private int box = 2; // hit-area multiplier for the trim handles

	/**
	 * BufsizeSample is the block length in frames and BufsizeB in bytes; the track's notification
	 * period equals BufsizeSample, so each notification refills exactly one block.
	 */
	private int BufsizeSample = 1024, BufsizeB = 0;
	private int BufsizeSample1 = 1024, BufsizeB1 = 0;
	private int BufsizeSample2 = 1024, BufsizeB2 = 0;
	private int length = 0, Color1 = Color.rgb(40, 34, 161);
	private ProgressDialog progressDialog;
	private String m_strInitialDir = "/sdcard/", selectpath;
	private Spinner selectSpinner;
	private File dataDir;
	private String[] Dirs = { "" , "wavs", };
	private ByteArrayOutputStream outStream;
	/**
	 * TCnt counts recorded bytes; the record callback stops recording once it passes Maxsample.
	 */
	private long TCnt = 0, Maxsample = 79380000L;
	FileSelectionDialogEx dlg;
	ForderSelectionDialog fdlg;

	/**
	 * Opens two independent read handles on tmpfile; an IOException leaves them null, and nothing
	 * is reported.
	 */
	void initMem () {
		tmpis = null;
		try {
			tmpis2 = new RandomAccessFile(tmpfile, "r");
			tmpis = new RandomAccessFile(tmpfile, "r");
		}
		catch (IOException e) {
		}
	}

	/**
	 * WaveLoad calls this first, so handles on the previously loaded file are closed before new
	 * ones are opened.
	 */
	void closeMem () {
		try {
			if (tmpis != null)	tmpis.close();
			if (tmpis2 != null)	tmpis2.close();
			tmpis = tmpis2 = null;
		}
		catch (IOException e) {
		}
	}

	/**
	 * Deletes any previous recording and opens a fresh output stream; if that fails tmpos stays
	 * null and the record callback writes nothing.
	 */
	void initRec () {
		tmpos = null;
		if (tmpfile.exists()) tmpfile.delete();
		try {
			tmpfile.createNewFile();
			tmpos = new FileOutputStream(tmpfile);
		}
		catch (IOException e) {
		}
	}

	void closeRec () {
		try {
			if (tmpos != null)	tmpos.close();
		}
		catch (IOException e) {
		}
	}
	
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The native library must be loaded before any native method below (pitch shift, MP3
		// conversion, extended float decoding) is called.
		System.loadLibrary("tool");
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.rec);

		progressDialog = new ProgressDialog (this);

		ArrayAdapter<String>  adapter2 = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, items);
		adapter2.setDropDownViewResource(R.layout.spinner_dropdown);
		selectSpinner = (Spinner) findViewById(R.id.spinner1);
		selectSpinner.setAdapter(adapter2);
		// Index 9 is "100" in items, matching the number picker's starting value of 100.
		selectSpinner.setSelection(9);
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView1);

		selectSpinner.setOnItemSelectedListener(new MyOnItemSelectedListener1());

		String[] items2 = { "-8.5", "-8", "-7.5", "-7", "-6.5", "-6", "-5.5", "-5", "-4.5",
				"-4", "-3.5", "-3", "-2.5", "-2", "-1.5", "-1", "-0.5", "0",
				"0.5", "1", "1.5", "2", "2.5", "3", "3.5", "4", "4.5", "5",
				"5.5", "6", "6.5", "7", "7.5", "8", "8.5" };

		ArrayAdapter<String>  adapter3 = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, items2);
		adapter3.setDropDownViewResource(R.layout.spinner_dropdown);
		Spinner selectSpinner2 = (Spinner) findViewById(R.id.spinner2);
		selectSpinner2.setAdapter(adapter3);
		// Index 17 is "0", so the starting pitch ratio is picth0 to the power 0, which is 1.
		selectSpinner2.setSelection(17);
		selectSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner spinner = (Spinner) parent;
				String w = spinner.getSelectedItem().toString();
				double num =  Double.valueOf(w).doubleValue();
				// For example "2" gives 1.05946309 squared, about 1.1225, and "-1" gives about
				// 0.9439.
				pitch = Math.pow(picth0,num);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
		pitch = 1.0;
		NumberPicker np = (NumberPicker) findViewById(R.id.numberPicker1);
		np.setMaxValue(300);
		np.setMinValue(20);
		np.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        		// Converts the percentage to a factor, for example 150 gives 1.5; the speed
        		// spinner then shows the matching entry, or the blank first entry when none
        		// matches, such as for 155.
        		speed=newVal/100.0;
        		selectSpinner.setSelection(0);
        		for (int i = 0; i < items.length; i++) {
        			if (items[i].equals(newVal+"")){
        				selectSpinner.setSelection(i);
        			}
        		}
			}
		});
		np.setValue(100);

		dd = new DrawDisp(this,mSurfaceView);
		View.OnTouchListener Ont = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Negative x from a finger dragged past the left edge is clamped to 0 before any
				// position is derived from it.
				int y = (int) event.getY();
				int x = (int) event.getX();
				if (x<0) x=0;
				// Releasing a trim handle redraws the whole waveform so the selection colouring
				// matches the new handle positions.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					switch (ModeMark) {
					case 0:
					case 1:
						drawwave();
						break;
					}
					ModeMark = 0;
				} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// A touch that misses both handles is a plain drag; svX keeps the last x so
					// moves are applied as deltas.
					ModeMark = 2;
					if (hitCheck1(x, y)) {
						ModeMark = 0;
					} else if (hitCheck2(x, y)) {
						ModeMark = 1;
					}
					svX = x;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					switch (ModeMark) {
					case 0:
						// The pixel delta becomes frames through LineWidth: with 50 frames per
						// pixel a 4-pixel drag moves the handle 200 frames, then it is clamped to
						// 0..mSample.
						TrimX[0] += (int) ((x - svX) * LineWidth);
						if (TrimX[0] < 0)
							TrimX[0] = 0;
						else if (TrimX[0] > mSample)
							TrimX[0] = mSample;
						// plength follows the end handle so a running playback stops at the new
						// end.
						plength = TrimX[1] * block;
						svX = x;
						selX[0] = (int) ((TrimX[0] - Pos0) / LineWidth);
						DrawMark();
						break;
					case 1:
						TrimX[1] += (int) ((x - svX) * LineWidth);
						if (TrimX[1] < 0)
							TrimX[1] = 0;
						else if (TrimX[1] > mSample)
							TrimX[1] = mSample;
						plength = TrimX[1] * block;
						svX = x;
						// The +1 makes the end line cover the last frame, matching how drawwave
						// computes selX[1].
						selX[1] = (int) ((TrimX[1] - Pos0 + 1) / LineWidth);
						DrawMark();
						break;
					case 2:
						// lower half moves the play position, upper half scrolls the view
						if (y > SurfaceH / 2) {
							// The touched column becomes a byte offset: Pos0 1000, x 100,
							// LineWidth 10 and block 4 give (1000 + 1000) * 4 = 8000.
							CpPos = Pos0 * block + (int) (x * LineWidth) * block;
							if (CpPos > length)
								CpPos = length;
							MarkPos = CpPos / block;
							DrawMark();
						} else {
							// Dragging right lowers Pos0, so the view shows earlier audio, clamped
							// to 0..mSample.
							Pos0 -= (int) ((x - svX) * LineWidth);
							if (Pos0 < 0)
								Pos0 = 0;
							else if (Pos0 > mSample)
								Pos0 = mSample;
							drawwave();
							svX = x;
						}
						break;
					}
				}
				// Every event also goes to the scale detector; during a pinch ModeMark is 3, which
				// none of the move cases above handle.
				_gestureDetector.onTouchEvent(event); 	
				return true;
			}
		};
		mSurfaceView.setOnTouchListener(Ont);

		CheckBox LoopMode = (CheckBox) findViewById(R.id.trymode);
		LoopMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					Loop = true;
				} else {
					Loop = false;
				}
			}
		});

		// Provisional save folder; readPreferences below replaces it with the stored setting.
		dataDir = new File(Environment.getExternalStorageDirectory() + "/"
				+ getPackageName(), Dirs[1]);

		// Temporary files live in the app's private data directory.
		tmppath = "/data/data/"+getPackageName()+"/tmp.raw";
		tmppath2 = "/data/data/"+getPackageName()+"/tmp.wav";
		tmpfile = new File(tmppath);
		tmpfile2 = new File(tmppath2);

		readPreferences();
		mymkdir();
		// Recording buffer of six times the minimum size, in bytes.
		input_buff_size = /* buffer size */
				AudioRecord.getMinBufferSize(Recsamples, AudioFormat.CHANNEL_CONFIGURATION_MONO,	AudioFormat.ENCODING_PCM_16BIT) * 6;
		record = new AudioRecord(MediaRecorder.AudioSource.MIC,  Recsamples, AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, input_buff_size);

		// Both tracks are still null here, so nothing is attached; open_audioTrack calls this
		// again after building a track.
		SetaudioPlayback();

		inputBuffer = new byte[input_buff_size];

		// The period is in frames; a 16-bit mono frame is 2 bytes, so input_buff_size / 2 frames
		// is one full buffer, which the callback reads on each notification.
		record.setPositionNotificationPeriod(input_buff_size / 2);

		OnRecordPositionUpdateListener callback = new AudioCallback(record);
		record.setRecordPositionUpdateListener(callback);

		final ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Rec);

		CompoundButton.OnCheckedChangeListener Ls = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					// Playback is stopped first so recording and playback never run together.
					if (audioTrack != null) {
						if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							audioTrack.stop();
						}
					}
					// Starting a recording resets the byte counter and the recording format: the
					// data will be mono at Recsamples Hz.
					TCnt = 0;
					outStream = new ByteArrayOutputStream(1024);
					record.startRecording();
					// This first buffer is read before initRec opens the output stream, so it is
					// not written to tmpfile.
					record.read(inputBuffer, 0, input_buff_size);
					SwRec = true;
					ch = 1;
					samples = Recsamples;
					initRec();
				} else {
					SwRec = false;
					StopRec();
				}
			}
		};
		_toggleButton.setOnCheckedChangeListener(Ls);

		ToggleButton _toggleButton1 = (ToggleButton) findViewById(R.id.Play);
		_toggleButton1.setEnabled(false);

		CompoundButton.OnCheckedChangeListener Ls1 = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					// Rebuilds the track only when the channel count or rate changed since the
					// last play.
					open_audioTrack();
					if (audioTrack != null) {
						if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							audioTrack.stop();
						}
						if (length > 0) {
							// Resumes from CpPos only when it lies inside the trim range;
							// otherwise playback starts at the trim start.
							if (CpPos < TrimX[0] * block || CpPos >= TrimX[1] * block) {
								CpPos = TrimX[0] * block;
							}
							plength = TrimX[1] * block;
							// The native processing state is reset on every start so output from a
							// previous play or position does not carry over.
							smbPitchShiftinit(framesize, samples, ch, Seido);
							audioTrack.flush();
							audioTrack.setPositionNotificationPeriod(BufsizeSample);
							audioTrack.play();
							// prime the track with silence
							audioTrack.write(buff0, 0, BufsizeB);
							audioTrack.write(buff0, 0, BufsizeB);
							audioTrack.write(buff0, 0, BufsizeB);
							Swseek = true;
						}
					}
				} else {
					if (audioTrack != null) {
						if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							audioTrack.stop();
						}
					}
				}
			}
		};
		_toggleButton1.setOnCheckedChangeListener(Ls1);

		Button btn = (Button) findViewById(R.id.Stop);
		btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stop rewinds the play position to the trim start; unchecking Play runs Ls1's
				// unchecked branch, which finds the track already stopped.
				if (audioTrack != null) {
					if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
						audioTrack.stop();
						CpPos = TrimX[0] * block;
						ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
						_toggleButton.setChecked(false);
					}
				}
			}
		});

		Button btn1 = (Button) findViewById(R.id.Save);
		btn1.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty name only shows a toast; an existing file first asks for confirmation,
				// otherwise addWavHeader writes at once.
				TextView text = (TextView) findViewById(R.id.editText1);
				String Fname = text.getText().toString().trim();
				if (Fname.trim().length() == 0) {
					Toast.makeText(v.getContext(),
							"no FileName", Toast.LENGTH_LONG).show();
					return;
				} else {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(RecActivity.this);
					alertDialogBuilder.setTitle(R.string.txt_saveatention);
					alertDialogBuilder.setMessage(R.string.txt_overwrite);
					File datafile = new File(dataDir, Fname+".wav");

					alertDialogBuilder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									addWavHeader();
									Toast.makeText(getApplicationContext(),
											"File was normally saved!!", Toast.LENGTH_LONG)
											.show();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
					});
					// The neutral button has an empty label and closes the dialog without saving.
					alertDialogBuilder.setNeutralButton("",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
					});
					if(datafile.exists()){
						alertDialogBuilder.create().show();
					}else{
						try {
							addWavHeader();
							Toast.makeText(v.getContext(),
									"File was normally saved!!", Toast.LENGTH_LONG)
									.show();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		// Selections from this dialog come back through onFileSelect.
		dlg = new FileSelectionDialogEx(this,this);
		fdlg = new ForderSelectionDialog();

		Button btn2 = (Button) findViewById(R.id.Load);
		btn2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				dlg.show(new File(m_strInitialDir));
			}
		});

		// open a file handed over by another app
		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) 
		{
			Uri uri = intent.getData();
			String fname=uri.getPath();
			if (fname.length()>1) 
			{
				selectpath = fname;
				setTitle(selectpath);
				LoadStart();
			}
		}
	}
	
 
	/**
	 * Runs when Rec is unchecked or the recording limit is reached: closes tmpfile and loads it as
	 * raw mono data with the full range selected.
	 */
	private void StopRec() {
		record.stop();
		ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
		_toggleButton.setEnabled(true);

		closeRec();

		try {
			WaveLoad(tmppath);
		} catch (Exception e) {
		}
		ch = 1;

		block = ch * 2;
		TrimX[0] = 0;
		// Example: 88200 bytes at block 2 give TrimX[1] = 44099 and mSample = 44100.
		TrimX[1] = (length - 1) / block;
		scale = 1;
		Pos0 = 0;

		mSample = length / block;
		drawwave();
	}

	/**
	 * Feeds one block of unprocessed audio from byteData2; returns false when playback reached the
	 * trim end without looping, and the caller then flushes, stops and unchecks Play.
	 */
	private final boolean BlockWriteAudioTrack1() {
		int svPos = Pos0;
	
		// Reached when the previous call ended exactly at plength: a silent block is queued, the
		// marker parks at the trim end and the view is scrolled so the marker is visible.
		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0)	Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				// With looping on, playback wraps to the trim start and continues in this same
				// call.
				CpPos = TrimX[0] * block;
			}
		}
		int CpSize = plength - CpPos;
		if (CpSize >= BufsizeB) {
			audioTrack.write(byteData2, CpPos, BufsizeB);
			CpPos += BufsizeB;
		} else {
			// Fewer than BufsizeB bytes remain, so only the remainder is written.
			audioTrack.write(byteData2, CpPos, CpSize);
			if (!Loop) {
				// Without looping, silence pads the block to full size so the track still gets
				// BufsizeB bytes.
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				// With looping the rest of the block is taken from the trim start: BufsizeB 4096
				// and 1000 bytes left give 3096 bytes from TrimX[0]*block, and CpPos ends at that
				// offset plus 3096.
				CpPos = BufsizeB - CpSize;
				audioTrack.write(byteData2, TrimX[0] * block, CpPos);
				CpPos += TrimX[0] * block;
			}
		}

		MarkPos = CpPos / block;
		// The view follows the marker: if it is left of the view the view starts at it, and if it
		// is more than SurfaceW pixels right the view jumps to it; with LineWidth 10, SurfaceW 720
		// and Pos0 0, MarkPos 7300 is 730 pixels away, so Pos0 becomes 7300.
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW) {
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		// The waveform is redrawn only when the view scrolled; otherwise only the marks are drawn
		// over the cached bitmap.
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Feeds one block processed by the native pitch shift from byteData2; the return value means
	 * the same as in BlockWriteAudioTrack1.
	 */
	private final boolean BlockWriteAudioTrack() {
		int w;
		int svPos = Pos0;
		// pitch and speed are copied once so a whole block uses one pair even if the controls
		// change them meanwhile.
		double wpitch = pitch;
		double wspeed = speed;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
				// A loop restart resets the native state so output from the end of the range does
				// not run into the start.
				smbPitchShiftinit(framesize, samples, ch, Seido);
			}
		}
		int CpSize = plength - CpPos;
		// One output block needs BufsizeB * speed input bytes: BufsizeB 4096 at speed 1.5 reads
		// 6144 bytes, 1536 frames at block 4.
		w =(int) (BufsizeB*wspeed);
		if (CpSize >= w) {
			// The ratio passed is pitch / speed; the offset CpPos / 2 counts 16-bit samples, and
			// channel 0 and, for stereo, channel 1 are processed by separate calls.
			smbPitchShift((wpitch / wspeed), w / block, byteData2,
					buff1, CpPos / 2, 0, (wspeed));
			if (ch == 2)
				smbPitchShift((wpitch / wspeed), w / block,
						byteData2, buff1, CpPos / 2, 1, (wspeed));

			audioTrack.write(buff1, 0, BufsizeB);
			// CpPos advances by the input consumed; adding CpPos % block moves an offset such as
			// 6146 at block 4 up to 6148.
			CpPos += BufsizeB * wspeed;
			CpPos += CpPos % block;
		} else {
			w =(int) (CpSize*wspeed);
			// At speeds above 1 the input is capped at the remaining bytes so the read stays
			// inside the range.
			if (wspeed>1) w =CpSize;
			smbPitchShift((wpitch / wspeed), w / block, byteData2,
					buffw, CpPos / 2, 0, (wspeed));
			if (ch == 2)
				smbPitchShift((wpitch / wspeed), w / block,
						byteData2, buffw, CpPos / 2, 1, (wspeed));
			if (!Loop) {
				audioTrack.write(buffw, 0, CpSize);
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				// With looping, the bytes still missing from the block are produced from the trim
				// start after a state reset; when none are missing the staged block is written and
				// playback restarts at the trim start.
				CpPos = BufsizeB - CpSize;
				smbPitchShiftinit(framesize, samples, ch, Seido);
				w =(int) (CpPos*wspeed);
				if(w<=0) {
					audioTrack.write(buffw,0,BufsizeB);
					CpPos = TrimX[0]*block;
				} else {
					smbPitchShift((wpitch / wspeed), w / block, byteData2,
							buff1, ch*TrimX[0], 0, (wspeed));
					if (ch == 2)
						smbPitchShift((wpitch / wspeed), w/block,
								byteData2, buff1, ch*TrimX[0], 1, (wspeed));
					// The wrapped output is appended after the CpSize bytes from the end of the
					// range so one full block is written.
					System.arraycopy(buff1, 0, buffw, CpSize, CpPos);
					audioTrack.write(buffw, 0, BufsizeB);
					CpPos = CpPos+TrimX[0]*block;
				}
			}
		}

		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
			else if ((MarkPos - Pos0) / LineWidth > SurfaceW){
				Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
			}
			if (svPos != Pos0)
				drawwave();
			else
				DrawMark();
		return true;
	}

	/**
	 * Same as BlockWriteAudioTrack1 but reads through tmpis from the file; Seektop skips the
	 * header, and read errors are ignored.
	 */
	private final boolean BlockWriteAudioTrack1M() {
		int svPos = Pos0;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
			}
		}
		int CpSize = plength - CpPos;
		if (CpSize >= BufsizeB) {
			try {
				// The file offset is CpPos + Seektop because CpPos counts from the start of the
				// sample data.
				tmpis.seek(CpPos + Seektop);
				tmpis.read(buff1, 0, BufsizeB);
				audioTrack.write(buff1, 0, BufsizeB);
			} catch (IOException e) {
			}
			CpPos += BufsizeB;
		} else {
			try {
				tmpis.seek(CpPos + Seektop);
				tmpis.read(buff1, 0, CpSize);
				audioTrack.write(buff1, 0, CpSize);
			} catch (IOException e) {
			}
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = BufsizeB - CpSize;
				try {
					tmpis.seek(TrimX[0]*block + Seektop);
					tmpis.read(buff1, 0, CpPos);
					audioTrack.write(buff1, 0, CpPos);
				} catch (IOException e) {
				}
				CpPos += TrimX[0]*block;
			}
		}
		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW){
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Processed playback read through tmpis: input is staged in buffw from offset 0, so the native
	 * call gets offset 0 rather than CpPos / 2.
	 */
	private final boolean BlockWriteAudioTrackM() {
		int w;
		int svPos = Pos0;
		double wpitch = pitch;
		double wspeed = speed;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
				smbPitchShiftinit(framesize, samples, ch, Seido);
			}
		}
		int CpSize = plength - CpPos;
		// The same input-per-block rule as BlockWriteAudioTrack: BufsizeB * speed bytes are read
		// for each output block.
		if (CpSize >= BufsizeB * wspeed) {
			w = (int) (BufsizeB * wspeed);
			try {
				tmpis.seek(CpPos + Seektop);
				tmpis.read(buffw, 0, w);
			} catch (IOException e) {
			}
			smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
			if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block,buffw, buff1, 0, 1, (wspeed));
			audioTrack.write(buff1, 0, BufsizeB);
			CpPos += BufsizeB * wspeed;
			CpPos += CpPos % block;
		} else {
			w = (int) (CpSize * wspeed);
			if (wspeed>1) w =CpSize;
			try {
				tmpis.seek(CpPos + Seektop);
				tmpis.read(buffw, 0, w);
			} catch (IOException e) {
			}
			smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
			if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block,buffw, buff1, 0, 1, (wspeed));
			audioTrack.write(buff1, 0, CpSize);
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				// With looping, CpPos first holds the bytes missing from the block; CpPos * speed
				// input bytes are read from the trim start and the native state is reset before
				// processing them.
				CpPos = BufsizeB - CpSize;
				w = (int) (CpPos*wspeed);
				try {
					tmpis.seek(TrimX[0]*block + Seektop);
					tmpis.read(buffw, 0, w);
				} catch (IOException e) {
				}
				smbPitchShiftinit(framesize, samples, ch, Seido);
				smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
				if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block,buffw, buff1, 0, 1, (wspeed));
				audioTrack.write(buff1, 0, CpPos);
				CpPos += TrimX[0]*block;
			}
		}
		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW) {
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Same as BlockWriteAudioTrack1 but reads from the memory-mapped file; the map covers the
	 * header too, so positions add Seektop.
	 */
	private final boolean BlockWriteAudioTrack1Map() {
		int svPos = Pos0;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
			}
		}
		int CpSize = plength - CpPos;
		Mapbuffer.position(CpPos + Seektop);
		if (CpSize >= BufsizeB) {
			Mapbuffer.get(buff1, 0, BufsizeB);
			audioTrack.write(buff1, 0, BufsizeB);
			CpPos += BufsizeB;
		} else {
			Mapbuffer.get(buff1, 0, CpSize);
			audioTrack.write(buff1, 0, CpSize);
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = BufsizeB - CpSize;
				Mapbuffer.position(TrimX[0]*block + Seektop);
				Mapbuffer.get(buff1, 0, CpPos);
				audioTrack.write(buff1, 0, CpPos);
				CpPos += TrimX[0] * block;
			}
		}

		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW) {
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Processed playback from the memory-mapped file; apart from the data source it follows
	 * BlockWriteAudioTrackM.
	 */
	private final boolean BlockWriteAudioTrackMap() {
		int w;
		int svPos = Pos0;
		double wpitch = pitch;
		double wspeed = speed;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
				smbPitchShiftinit(framesize, samples, ch, Seido);
			}
		}
		int CpSize = plength - CpPos;
		Mapbuffer.position(CpPos + Seektop);
		if (CpSize >= BufsizeB * wspeed) {
			w = (int) (BufsizeB * wspeed);
			Mapbuffer.get(buffw, 0, w);
			smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
			if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block,buffw, buff1, 0, 1, (wspeed));
			audioTrack.write(buff1, 0, BufsizeB);
			CpPos += BufsizeB * wspeed;
			CpPos += CpPos % block;
		} else {
			w = (int) (CpSize * wspeed);
			if (wspeed>1) w =CpSize;
			Mapbuffer.get(buffw, 0, w);
			smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
			if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block,buffw, buff1, 0, 1, (wspeed));
			audioTrack.write(buff1, 0, CpSize);
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = BufsizeB - CpSize;
				w = (int) (CpPos*wspeed);
				Mapbuffer.position(TrimX[0]*block + Seektop);
				Mapbuffer.get(buffw, 0, w);
				smbPitchShiftinit(framesize, samples, ch, Seido);
				smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
				if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block,buffw, buff1, 0, 1, (wspeed));
				audioTrack.write(buff1, 0, CpPos);
				CpPos += TrimX[0]*block;
			}
		}
		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW) {
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Same as BlockWriteAudioTrack1 but reads from the direct buffer, which holds the whole file
	 * including its header.
	 */
	private final boolean BlockWriteAudioTrack1Bbuf() {
		int svPos = Pos0;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
			}
		}
		int CpSize = plength - CpPos;
		Bbuffer.position(CpPos + Seektop);
		if (CpSize >= BufsizeB) { 
			Bbuffer.get(buff1,0,BufsizeB);
			audioTrack.write(buff1, 0, BufsizeB);
			CpPos += BufsizeB;
		} else {
			Bbuffer.get(buff1,0,CpSize);
			audioTrack.write(buff1, 0, CpSize);
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = BufsizeB - CpSize;
				Bbuffer.position(TrimX[0]*block + Seektop);
				Bbuffer.get(buff1,0,CpPos);
				audioTrack.write(buff1, 0, CpPos);
				CpPos += TrimX[0] * block;
			}
		}

		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW) {
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Processed playback from the direct buffer; apart from the data source it follows
	 * BlockWriteAudioTrackM.
	 */
	private final boolean BlockWriteAudioTrackBbuf() {
		int w;
		int svPos = Pos0;
		double wpitch = pitch;
		double wspeed = speed;

		if (CpPos >= plength) {
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = TrimX[0] * block;
				smbPitchShiftinit(framesize, samples, ch, Seido);
			}
		}
		int CpSize = plength - CpPos;
		Bbuffer.position(CpPos + Seektop);
		if (CpSize >= BufsizeB * wspeed) {
			w = (int) (BufsizeB * wspeed);
			Bbuffer.get(buffw, 0, w);
			smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
			if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 1, (wspeed));
			audioTrack.write(buff1, 0, BufsizeB);
			CpPos += BufsizeB * wspeed;
			CpPos += CpPos % block;
		} else {
			w = (int) (CpSize * wspeed);
			if (wspeed>1) w =CpSize;
			Bbuffer.get(buffw,0,w);
			smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
			if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 1, (wspeed));
			audioTrack.write(buff1, 0, CpSize);
			if (!Loop) {
				audioTrack.write(buff0, 0, BufsizeB - CpSize);
				MarkPos = TrimX[1] * block;
				CpPos = MarkPos;
				if (Pos0 > MarkPos)
					Pos0 = MarkPos;
				else if ((MarkPos - Pos0) / LineWidth > SurfaceW)
					Pos0 = MarkPos;
				if (Pos0 > TrimX[1]) {
					Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
					if (Pos0 < 0) Pos0 = 0;
				}
				if (svPos != Pos0)
					drawwave();
				else
					DrawMark();
				return false;
			} else {
				CpPos = BufsizeB - CpSize;
				w = (int) (CpPos*wspeed);
				Bbuffer.position(TrimX[0]*block + Seektop);
				Bbuffer.get(buffw, 0, w);
				smbPitchShiftinit(framesize, samples, ch, Seido);
				smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 0, (wspeed));
				if (ch == 2)	smbPitchShift((wpitch / wspeed), w / block, buffw, buff1, 0, 1, (wspeed));
				audioTrack.write(buff1, 0, CpPos);
				CpPos += TrimX[0]*block;
			}
		}
		MarkPos = CpPos / block;
		if (Pos0 > MarkPos)
			Pos0 = MarkPos;
		else if ((MarkPos - Pos0) / LineWidth > SurfaceW) {
			Pos0 = MarkPos;
			if (Pos0 > TrimX[1]) {
				Pos0 = TrimX[1] - (int) (SurfaceW * LineWidth);
				if (Pos0 < 0) Pos0 = 0;
			}
		}
		if (svPos != Pos0)
			drawwave();
		else
			DrawMark();
		return true;
	}

	/**
	 * Releases the recorder and the current track, closes the read handles and deletes both
	 * temporary files before the activity finishes.
	 */
	public void finish() {
		if (record != null) {
			dd.stopRecmetar();
			if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
				record.stop();
			record.release();
		}
		if (audioTrack != null) {
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
				audioTrack.stop();
			}
			audioTrack.release();
		}
		try {
			if (tmpis != null)	tmpis.close();
			if (tmpis2 != null)	tmpis2.close();
		} catch (IOException e) {
		}
		if (tmpfile.exists()) tmpfile.delete();
		if (tmpfile2.exists()) tmpfile2.delete();
		super.finish();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Writes the trim range as a 16-bit WAV file named from the text field into dataDir; nothing
	 * is written when the range is empty or reversed.
	 */
	public void addWavHeader()
	throws IOException {
		TextView text = (TextView) findViewById(R.id.editText1);
		String Fname = text.getText().toString().trim();
		File wavFile = new File(dataDir + "/" + Fname + ".wav");
		// Bytes to save: TrimX 0..44099 in stereo give 44099 * 4 = 176396.
		int len = (TrimX[1] - TrimX[0]) * 2*ch;
		if (len>0) try (FileOutputStream out = new FileOutputStream(wavFile)) {
			byte[] header = createHeader(samples, len);
			out.write(header);
			// With SwMem the data is copied from tmpis in 4096-byte pieces, stopping early at end
			// of file; otherwise it comes straight from byteData2.
			if (SwMem) {
				byte[] wave = new byte[4096];
				tmpis.seek(Seektop+TrimX[0]*block);
				int n =1;
				for (int l=len;l>0&&n>0;l-=n) {
					n =tmpis.read(wave,0,Math.min(4096, l));
					if (n > 0) out.write(wave,0,n);
				}
			} else {
				out.write(byteData2, TrimX[0]*block, len);
			}
		}
	}

	/**
	 * Builds the 44-byte WAV header: RIFF size datasize + 36, a 16-byte fmt chunk with format tag
	 * 1, channel count, rate, byte rate, block align and 16 bits, then the data chunk size.
	 */
	public byte[] createHeader(int sampleRate, int datasize) {
		byte[] byteFilesizeSub8 = intToBytes(datasize + 36);
		byte[] byte16bit = intToBytes(16);
		byte[] byteSamplerate = intToBytes(sampleRate);
		// Byte rate is rate * 2 * ch, for example 44100 Hz stereo gives 176400.
		byte[] byteBytesPerSec = intToBytes(sampleRate * 2*ch);
		byte[] bytePcmChannels = { 1, 0, (byte) ch, 0 };
		byte[] byteBlockBit = { (byte) (ch*2), 0, 16, 0 };
		byte[] byteDatasize = intToBytes(datasize);

		// write header
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			out.write(new byte[] { 'R', 'I', 'F', 'F' });
			out.write(byteFilesizeSub8);
			out.write(new byte[] { 'W', 'A', 'V', 'E' });
			out.write(new byte[] { 'f', 'm', 't', ' ' });
			out.write(byte16bit);
			out.write(bytePcmChannels);
			out.write(byteSamplerate);
			out.write(byteBytesPerSec);
			out.write(byteBlockBit);
			out.write(new byte[] { 'd', 'a', 't', 'a' });
			out.write(byteDatasize);
		} catch (IOException e) {
		}
		return out.toByteArray();
	}

	/**
	 * Little-endian encoding as WAV requires: 176400 (0x0002B110) becomes 10 B1 02 00.
	 */
	public static byte[] intToBytes(int value) {
		byte[] bt = { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
		return bt;
	}

	/**
	 * Draws the level bar for the last recorded buffer straight onto the surface.
	 */
	public void Meter() {
		SurfaceHolder holder = mSurfaceView.getHolder();
		Canvas canv = holder.lockCanvas();
		if (canv != null) {
			canv.drawColor(Color.BLACK);
			// level bar width and colour follow the peak of the last block
			float r = ((float) mmax / 32768);
			Paint paint = new Paint();
			// The colour runs from yellow at silence to red at full scale: mmax 16384 gives r 0.5,
			// a half-width bar with green 127.
			paint.setColor(Color.rgb(255, (int) (255 - (255 * r)), 0));
			canv.drawRect(0, 0, (int) (SurfaceW*r), SurfaceH, paint);
			holder.unlockCanvasAndPost(canv);
		}
	}

	/**
	 * Recomputes frames per pixel and the selection's pixel positions, redraws the waveform into
	 * the cached bitmap and then composites marks onto the surface.
	 */
	public void drawwave() {

		// length / block is integer division; 441000 frames on a 441-pixel view at scale 1 give
		// 1000 frames per pixel, and at scale 2 give 500, never below 1.
		LineWidth = length / block / (double) SurfaceW/scale;
		if (LineWidth < 1.0) LineWidth = 1.0;
		if(length != 0 && LineWidth!=0.0) {
			selX[0] = (int) ((TrimX[0] - Pos0) / LineWidth);
			selX[1] = (int) ((TrimX[1] - Pos0 + 1) / LineWidth);

			if (SwMem) {
			  DrawWave1M(bmpCanvas, LineWidth, Pos0, false);
			} else {
			  DrawWave1(bmpCanvas, LineWidth, Pos0, false);
			}
			DrawMark();
		}
	}

	/**
	 * Copies the cached waveform bitmap to the surface and draws over it the shaded selection, its
	 * two boundary lines, the handle triangles and the play marker.
	 */
	private void DrawMark() {
		if(length == 0 || LineWidth==0.0) return;
		SurfaceHolder holder = mSurfaceView.getHolder();
		Canvas canv2 = holder.lockCanvas();
		if (canv2 != null) {
			int mk;
			Paint paint = new Paint();
			canv2.drawBitmap(bmp, 0, 0, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(80, 165, 227, 252));
			canv2.drawRect(selX[0], 0, selX[1], SurfaceH, paint);
			paint.setStyle(Paint.Style.STROKE);

			paint.setColor(Color.rgb(0, 140, 140));
			canv2.drawLine(selX[0], 0, selX[0], SurfaceH, paint);
			paint.setColor(Color.rgb(128, 0, 0));
			canv2.drawLine(selX[1], 0, selX[1], SurfaceH, paint);

			// start handle at the top, end handle at the bottom
			Path path = new Path();
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setColor(Color.rgb(0, 140, 140));
			path.moveTo(selX[0], 0);
			path.lineTo(MarkRect.right + selX[0], 0);
			path.lineTo(MarkRect.right + selX[0], MarkRect.bottom / 2);
			path.lineTo(selX[0], MarkRect.bottom);
			canv2.drawPath(path, paint);
			path.reset();

			paint.setColor(Color.rgb(0, 0, 255));
			path.moveTo(selX[1] - MarkRect.right, posbottom);
			path.lineTo(selX[1] - MarkRect.right, MarkRect.bottom / 2 + posTo);
			path.lineTo(selX[1], posTo);
			path.lineTo(selX[1], posbottom);
			canv2.drawPath(path, paint);
			path.reset();

			// play position
			if ((mk = (int) ((MarkPos - Pos0) / LineWidth)) != 0) {
				paint.setColor(Color.RED);
				paint.setStrokeWidth(2.0f);
				canv2.drawLine(mk, 0, mk, SurfaceH, paint);
			}
			holder.unlockCanvasAndPost(canv2);
		}
	}

	/**
	 * Draws byteData2 into the bitmap from frame offset; each channel gets its own lane of height
	 * SurfaceH/2 centred HEIGHT2 from the lane top, and columns inside the selection use Color1.
	 */
	private void DrawWave1(Canvas canv,double LineWidth,int offset,boolean mode) {
		int end,i;
		Paint paint;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);

		canv.drawColor(Color.WHITE);
		if (length>0) {
			final int HEIGHT = SurfaceH/2,HEIGHT2 = SurfaceH/2/ch;
			int top=0,left=0;
			int x=left,y=top + HEIGHT2;
			double k, s;
			// Scale from a sample's high byte to pixels: SurfaceH 400 mono gives HEIGHT2 200 and s
			// = 1.5625, so a high byte of 64 is 100 pixels.
			s = ((double) HEIGHT2 / 32768) * 256;

			end = length / block;
			int y1,y2;
			int svx=0,svy2[] = new int[2];
			int k0,k1,j,sample,ss,h = 0;
			int sw = 0;
			paint.setColor(Color.BLACK);
			// Zoomed out beyond 10 frames per pixel, each column shows the range between the
			// highest and lowest high byte of every fourth frame it covers.
			if (LineWidth > 10) {
				// min/max envelope per pixel column
				paint.setColor(Color.BLACK);
				for (x = left,i = offset; i < end && x < SurfaceW; i = (int) (i + LineWidth),x++) {
					k = mSample - i;
					// The last column covers only the frames that remain, mSample - i.
					if (LineWidth < k) k = LineWidth;
					sample = (int) k;
					y = top + HEIGHT2;
					if (x >= selX[0] && x<=selX[1]) {
						if (sw!=1) {
							sw = 1;
							paint.setColor(Color1);
						}
					} else{
						if (sw==1) {
							paint.setColor(Color.BLACK);
							sw = 2;
						}
					}
					for (j = 0; j < ch; j++) {
						k0 = 0;
						k1 = 0;
						for (ss= 0; ss < sample; ss+=4) {
							// Only the high byte of each little-endian sample is read, at offset 1
							// plus 2 per channel within the frame.
							k = byteData2[(ss+i)*block+1+j*2];
							if (k > 0) {
								if (k > k0)
									k0 = (int) k;
							} else {
								if (k < k1)
									k1 = (int) k;
							}
						}
						k0 *= s;
						k1 *= s;
						if (k0 == k1) {
							canv.drawPoint(x, y, paint);
						} else {
							canv.drawLine(x, y - k0, x, y - k1, paint);
						}
						y += HEIGHT;
					}
				}
			} else {
				// Zoomed in, each frame's value is joined by a line to the point drawn for the
				// previous column, per channel.
				paint.setAntiAlias(true);
				y1 = top + HEIGHT2;
				y2 = top + HEIGHT2 + HEIGHT;

				svx=0;
				svy2[0] = y1;
				svy2[1] = y2;

				paint.setColor(Color.BLACK);
				for (x = left,i = offset; i < end && x < SurfaceW; i = (int) (i + LineWidth),x++) {
					k = mSample - i;
					if (LineWidth < k) k = LineWidth;
					sample = (int) k;
					if (sample < 1) sample =1;
					if (x >= selX[0] && x<=selX[1]) {
						if (sw!=1) {
							sw = 1;
							paint.setColor(Color1);
						}
					} else{
						if (sw==1) {
							paint.setColor(Color.BLACK);
							sw = 2;
						}
					}
					y = top + HEIGHT2;
					for (j = 0; j < ch; j++) {
						for (ss= 0; ss < sample; ss++) {
							h = (int) (y - byteData2[(ss+i)*block+1+j*2] * s);
							canv.drawLine(svx, svy2[j], x, h, paint);
						}
						svy2[j] = h;
						y += HEIGHT;
					}
					svx = x;
				}
			}
		}
	}

	/**
	 * Same drawing as DrawWave1, but frames are read sequentially from Bbuffer or, when it is
	 * null, through tmpis2, starting at the file offset of the first shown frame.
	 */
	private void DrawWave1M(Canvas canv,double LineWidth,int offset,boolean mode)
	{
		int end,i;
		Paint paint;
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		canv.drawColor(Color.WHITE);
		if (length >0)
		{
			final int HEIGHT = SurfaceH/2,HEIGHT2 = SurfaceH/2/ch;
			int top=0,left=0;
			int x=left,y=top + HEIGHT2;
			double k, s;
			s = ((double) HEIGHT2 / 32768) * 256;
			end = mSample;
			int sw = 0;
			int y1,y2;
			int svx=0,svy2[] = new int[2];
			int k0,k1,j,sample,ss,m,h = 0;
			int wbk = 0,bk = 8;
			byte[] buff = null;
			if (LineWidth > 10) {
				// samples are read in chunks of bk pixel columns
				buff = new byte[(int)((block*LineWidth*bk)+4.0)];
				if (Bbuffer != null) {
					Bbuffer.position(block*offset + Seektop);
				} else {
					try {
						tmpis2.seek(block*offset + Seektop);
					}	catch (IOException e) {
					}
				}
				paint.setColor(Color.BLACK);
				for (x = left,i = offset; i < end && x < SurfaceW; i = (int) (i + LineWidth),x++) {
					if (wbk >= bk)	wbk = 0;
					k = mSample - i;
					if (LineWidth < k) k = LineWidth;
					sample = (int) k;
					if (wbk == 0) {
						if (Bbuffer != null) {
							// Near the end of the buffer only what remains is copied, so get does
							// not throw on a short tail.
							if (Bbuffer.remaining()<(sample*bk*block))
								Bbuffer.get(buff,0,Bbuffer.remaining());
							else
								Bbuffer.get(buff,0,(sample*bk*block));
						} else {
							try {
								tmpis2.read(buff,0,(sample*bk*block));
							}	catch (IOException e) {
							}
						}
					}
					if (x >= selX[0] && x <= selX[1]) {
						if (sw != 1) {
							sw = 1;
							paint.setColor(Color1);
						}
					} else {
						if (sw == 1) {
							paint.setColor(Color.BLACK);
							sw = 2;
						}
					}
					y = top + HEIGHT2;
					for (j = 0; j < ch; j++) {
						k0 = 0;
						k1 = 0;
						// m is the first frame of the current column within the chunk, so column
						// wbk reads frames from wbk * sample onward.
						m = wbk*sample;
						for (ss= 0; ss < sample; ss+=4) {
							k = buff[(ss+m)*block+1+j*2];
							if (k > 0) {
								if (k > k0)k0 = (int) k;
							}
							else {
								if (k < k1)k1 = (int) k;
							}
						}
						k0 *= s;k1 *= s;
						if (k0 == k1) {
							canv.drawPoint(x, y, paint);
						} else {
							canv.drawLine(x, y - k0, x, y - k1, paint);
						}
						y += HEIGHT;
					}
					wbk++;
				}
			} else {
				if (Bbuffer != null) {
					Bbuffer.position(block*offset + Seektop);
				} else {
					try {
						tmpis2.seek(block*offset + Seektop);
					}	catch (IOException e) {
					}
				}
				wbk = 0;
				// The zoomed-in mode reads 4 columns per chunk instead of 8.
				bk = 4;
				buff = new byte[(int)((block*LineWidth*bk)+4.0)];
				paint.setAntiAlias(true);
				y1 = top + HEIGHT2;
				y2 = top + HEIGHT2 + HEIGHT;

				svx=0;
				svy2[0] = y1;
				svy2[1] = y2;
				paint.setColor(Color.BLACK);

				for (x = left,i = offset; i < end && x < SurfaceW; i = (int) (i + LineWidth),x++) {
					if (wbk >= bk)	wbk = 0;
					k = mSample - i;
					if (LineWidth < k) k = LineWidth;
					sample = (int) k;
					if (sample < 1) sample =1;
					if (wbk == 0) {
						if (Bbuffer != null) {
							if (Bbuffer.remaining()<(sample*bk*block))
							Bbuffer.get(buff,0,Bbuffer.remaining());
						else
							Bbuffer.get(buff,0,(sample*bk*block));
						} else {
							try {
								tmpis2.read(buff,0,(sample*bk*block));
							}	catch (IOException e) {
							}
						}
					}
					if (x >= selX[0] && x<=selX[1]) {
						if (sw!=1) {
							sw = 1;
							paint.setColor(Color1);
						}
					} else{
						if (sw==1) {
							paint.setColor(Color.BLACK);
							sw = 2;
						}
					}
					y = top + HEIGHT2;
					for (j = 0; j < ch; j++) {
						m = wbk*sample;
						for (ss= 0; ss < sample; ss++) {
							k = buff[(ss+m)*block+1+j*2];
							h = (int) (y - k * s);
							canv.drawLine(svx, svy2[j], x, h, paint);
						}
						svy2[j] = h;
						y += HEIGHT;
					}
					svx = x;
					wbk++;
				}
			}
		}
	}

	/**
	 * Surface callbacks plus the pinch-zoom listener; surfaceChanged supplies the view size that
	 * every drawing and hit test depends on.
	 */
	public class DrawDisp implements SurfaceHolder.Callback,Runnable {
		Thread thread;
		private SurfaceHolder holder;
		private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				ModeMark = 3;
				// Remembers the pinch point as the distance between the focus x and half the span.
				savCenterPos = (int) Math.abs(detector.getFocusX()-(double)detector.getCurrentSpan()/2);
				return super.onScaleBegin(detector);
			}
			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				double s =detector.getScaleFactor();
				double ws = scale*s;
				// The factor is clamped so scale never drops below 1, the fully zoomed-out view.
				if (ws <1.0) s = 1.0/scale;
				scale *=s;
				// Pos0 is shifted to keep the pinch point near the same audio: savCenterPos 200,
				// factor 1.1 and LineWidth 100 add 2000 frames.
				Pos0 = (int) (Pos0+(savCenterPos*s-savCenterPos)*LineWidth);
				if (Pos0 < 0) Pos0 = 0;
				drawwave();
				super.onScaleEnd(detector);
			}
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				double s =detector.getScaleFactor();
				double ws = scale*s;
				if (ws <1.0) s = 1.0/scale;
				scale *=s;
				Pos0 = (int) (Pos0+(savCenterPos*s-savCenterPos)*LineWidth);
				if (Pos0 < 0) Pos0 = 0;
				drawwave();
				return true;
			}
		};

		public DrawDisp(Context context,SurfaceView sv) {
			holder = sv.getHolder();
			holder.addCallback(this);
			// The outer class's detector is created here, so dd must exist before the first touch
			// event reaches the listener in onCreate.
			_gestureDetector = new ScaleGestureDetector(context, _simpleListener);
		}

		/**
		 * Every size change recreates the cached bitmap at the new size, recomputes the end handle
		 * band and redraws.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height) {
			SurfaceW = width;
			SurfaceH = height;
			posTo = SurfaceH-MarkRect.bottom;
			posbottom = MarkRect.bottom + posTo;
			bmp = Bitmap.createBitmap(width,height,Config.RGB_565);
			bmpCanvas = new Canvas(bmp);
			bmpCanvas.drawColor(Color.WHITE);
			Canvas canv = holder.lockCanvas();
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			canv.drawRect(0, 0, SurfaceW , SurfaceH, paint);
			holder.unlockCanvasAndPost(canv);
			drawwave();
		}

		public void startRecmetar() {
		}

		public void stopRecmetar() {
		}

		public void surfaceCreated(SurfaceHolder holder) {
			MarkRect.bottom = mSurfaceView.getHeight() / 2;
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}

		public void run() {
		}
	}

	/**
	 * Cuts leading and trailing quiet frames from byteData into byteData2, judging channel 0
	 * against 400 at the start and 500 at the end, then releases byteData.
	 */
	void TrimWave() {
		int i, k, to, from, ch2;
		to = mSample;
		from = 0;
		ch2 = ch * 2;
		for (i = 0; i < to; i++) {
			// Low byte unsigned plus signed high byte shifted left gives the signed 16-bit sample.
			k = (byteData[i * ch2] & 0xff) | byteData[i * ch2 + 1] << 8;
			if (Math.abs(k) >= 400)	break;
			// from ends at the last frame before the first loud one: quiet frames 0..99 and a loud
			// frame 100 give from = 99.
			from = i;
		}
		for (i = to - 1; i >= 0; i--) {
			k = (byteData[i * ch2] & 0xff) | byteData[i * ch2 + 1] << 8;
			if (Math.abs(k) >= 500)	break;
			// to ends at the first frame of the quiet tail: frame 899 loud and 900..999 quiet give
			// to = 900, so (900 - 99) * ch2 bytes are kept.
			to = i;
		}
		if (to - from >= 0) {
			length = (to - from) * ch2;
			byteData2 = new byte[length];
			System.arraycopy(byteData, from * ch2, byteData2, 0, length);
			byteData = null;
		} else {
			byteData2 = new byte[length];
			System.arraycopy(byteData, 0, byteData2, 0, length);
			byteData = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		if (length>0) drawwave();
	}

	public boolean hitCheck1(int x, int y) {
		if (MarkRect.bottom >= y && selX[0] - MarkRect.right*box <= x
				&& selX[0] + MarkRect.right*box >= x && y >= 0)return true;
		return false;
	}

	public boolean hitCheck2(int x, int y) {
		if (posTo <= y && selX[1] - MarkRect.right*box - MarkRect.right <= x
				&& selX[1] + MarkRect.right*box >= x && posbottom >= y)return true;
			return false;
	}

	/**
	 * Loads the named file and sets ch, samples, length, Seektop and SwMem; returns 0 on success,
	 * -1 when it cannot be opened or an AIFF chunk is cut short, -2 when its size cannot be read,
	 * -3 for bad or unsupported files or I/O errors.
	 */
	private final int WaveLoad(String SndName) {
		InputStream is;
		File file;
		closeMem();
		try {
			file = new File(SndName);
			is = new FileInputStream(file);
		} catch (IOException e) {
			return -1;
		}

		try {
			 // length starts as the whole file size and is replaced by the data size once the
			 // header is parsed.
			 length = is.available();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return -2;
		}
		SwMem = false;
		Seektop =0;
		try {

			if (SndName.indexOf(".wav")>=0) {
				int total = length;
				length = 0;
				byte[] b = new byte[38];
				byte[] l = new byte[4];
				int sz =is.read(b);
				if (sz>=38) {
					// WAV header fields: channel count at byte 22, little-endian rate at bytes 24
					// to 27, bits per sample at byte 34.
					int wch = b[22];
					int wsamples = b[24] & 0xff | (b[25] & 0xff) << 8| (b[26] & 0xff) << 16 | b[27] << 24;
					if (wch < 1 || wch > 2 || wsamples <= 0) {
						is.close();
						byteData2 = null;
						length = 0;
						return -3;
					}
					ch = wch;
					samples = wsamples;
					if (b[34] == 16) bit = 2;else bit = 1;
					// the data chunk starts at 44 or, with an extended fmt chunk, at 46
					if (b[36]!=0) {
						byte[] tmp = new byte[2];
						is.read(tmp);
						Seektop =44;
					} else {
						is.read(l);
						Seektop =46;
					}
					// The four bytes read now are the data chunk size; a negative size or one
					// larger than the file allows is cut to what the file holds.
					is.read(l);
					length =  l[0] & 0xff | (l[1] & 0xff) << 8 | (l[2] & 0xff) << 16 | l[3] << 24;
					if (length < 0 || length > total - Seektop) {
						length = Math.max(0, total - Seektop);
					}
					// When the array cannot be allocated the data is read from the file instead,
					// marked by SwMem.
					try { 
						byteData2 = new byte[length];
					} catch	(OutOfMemoryError e) {
						byteData2 = null;
					}

					if (byteData2 != null) {
						SwMem = false;
						
						for (int offset = 0; offset < length;) {
							int numRead = is.read(byteData2, offset, length
									- offset);
							if (numRead < 0)
								break;
							offset += numRead;
						}
					} else {
						SwMem = true;
					}
				}
				is.close();

				Mapbuffer = null;
				Bbuffer = null;
				if (SwMem) {
					try {
						// A direct buffer of header plus data is tried first; the mapping is
						// copied into it in 1024-byte pieces and then dropped, so only one of
						// Bbuffer and Mapbuffer stays set.
						Bbuffer = ByteBuffer.allocateDirect(Seektop + length);
					} catch	(OutOfMemoryError e) {
						Bbuffer = null;
					}
					FileChannel channel;
					channel = new FileInputStream(SndName).getChannel();
					int L = Seektop + length;
					Mapbuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, L);
					if (Bbuffer != null) {
						byte[] wbuff = new byte[1024];
						int remain = Mapbuffer.remaining();
						while (remain > 0) {
							if (remain > 1024) remain =1024;
							Mapbuffer.get(wbuff,0,remain);
							Bbuffer.put(wbuff,0,remain);
							remain = Mapbuffer.remaining();
						}
						Mapbuffer = null;
					}
					channel.close();
					// The two read handles are opened even when Bbuffer holds the data, because
					// saving reads through tmpis.
					tmpis2 = new RandomAccessFile(SndName, "r");
					tmpis = new RandomAccessFile(SndName, "r");
				}
			} else if (SndName.indexOf(".raw") >= 0) {
				// Raw files have no header, so Seektop stays 0 and ch and samples keep the values
				// they had; StopRec sets ch to 1 afterwards.
				try { 
					byteData2 = new byte[length];
				} catch	(OutOfMemoryError e) {
					byteData2 = null;
				}

				if (byteData2 != null) {
					for (int offset = 0; offset < length;) {
						int numRead = is.read(byteData2, offset, length
								- offset);
						if (numRead < 0)
							break;
						offset += numRead;
					}
				} else {
					SwMem = true;
				}
				is.close();
				Mapbuffer = null;
				Bbuffer = null;
				if (SwMem) {
					try {
						Bbuffer = ByteBuffer.allocateDirect(length);
					} catch	(OutOfMemoryError e) {
						Bbuffer = null;
					}
					FileChannel channel;
					channel = new FileInputStream(SndName).getChannel();
					int L = (int) channel.size();
					Mapbuffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, L);
					if (Bbuffer != null) {
						byte[] wbuff = new byte[1024];
						int remain = Mapbuffer.remaining();
						while (remain > 0) {
							if (remain > 1024) remain =1024;
							Mapbuffer.get(wbuff,0,remain);
							Bbuffer.put(wbuff,0,remain);
							remain = Mapbuffer.remaining();
						}
						Mapbuffer = null;
					}
					channel.close();
					tmpis2 = new RandomAccessFile(SndName, "r");
					tmpis = new RandomAccessFile(SndName, "r");
				}
			} else if (SndName.indexOf(".aif") >= 0) {
				int total = length;
				length = 0;
				byte[] b = new byte[28];
				byte[] h = new byte[4];
				byte[] l = new byte[4];
				byte[] hz = new byte[10];
				long off;
				long datasz;
				int sz =is.read(b);
				if (sz>=28) {
					sz =is.read(hz);
					// AIFF stores the rate as a 10-byte extended float, decoded natively; channel
					// count is at byte 21 of the first 28 bytes and sample size at byte 27.
					samples = (int) ConvertFromIeeeExtended(hz);
					int wch = b[21];
					if (wch < 1 || wch > 2) {
						is.close();
						byteData2 = null;
						length = 0;
						return -3;
					}
					ch = wch;
					if (b[27] == 16) bit = 2;else bit = 1;
					// walk the chunks until the sound data chunk
					for (;;) {
						sz =is.read(h);
						if (sz < 4) {
							is.close();
							return -1;
						}
						sz = is.read(l);
						if (sz < 4) {
							is.close();
							return -1;
						}
						// Chunk sizes are big-endian; the top byte is multiplied as a signed
						// value.
						datasz = (l[0] * 16777216) | ((l[1] & 0xff) * 65536L)
								| ((l[2] & 0xff) << 8) | (l[3] & 0xff);
						// The chunk whose id starts with SSN holds the samples; its first field is
						// an offset, so the data is size - offset - 8 bytes, clamped to 0..total.
						if (h[0] == 'S' && h[1] == 'S' && h[2] == 'N') {
							is.read(l);
							off = (l[0] * 16777216) | ((l[1] & 0xff) * 65536L)
									| ((l[2] & 0xff) << 8) | (l[3] & 0xff);
							length = (int) (datasz - off - 8);
							if (length < 0) {
								length = 0;
							} else if (length > total) {
								length = total;
							}
							// Skips the 4-byte block size field and the offset before the samples.
							is.skip(4 + off);
							try {
								byteData2 = new byte[length];
							} catch (OutOfMemoryError e) {
								byteData2 = null;
							}
							if (byteData2 != null) {
								for (int offset = 0; offset < length;) {
									int numRead = is.read(byteData2, offset,
											length - offset);
									if (numRead < 0)
										break;
									offset += numRead;
								}
								// AIFF samples are big-endian, so each byte pair is swapped for
								// the little-endian code elsewhere: 12 34 becomes 34 12.
								for (int i = 0; i + 1 < length; i += 2) {
									byte t = byteData2[i];
									byteData2[i] = byteData2[i + 1];
									byteData2[i + 1] = t;
								}
							} else {
								SwMem = true;
							}
							break;
						}
						// Other chunks are skipped by their size until the sample chunk is found.
						is.skip(datasz);
					}
				}
				is.close();
				if (SwMem) {
					Seektop =1;
					initMem ();
				}
			} else if ((SndName.indexOf(".mp3") >= 0)||(SndName.indexOf(".MP3") >= 0)) {
				// decode to a temporary wav and load that
				is.close();
				ch = 2;
				bit = 16;
				length = 0;
				// The MP3 is converted natively into tmppath2 and that WAV is loaded by a nested
				// call, which sets ch, samples, bit and length for the mSample computation below.
				mp32wav(SndName,tmppath2);
				WaveLoad(tmppath2);
			} else {
				is.close();
				byteData2 =null;
				length = 0;
				return -3;
			}
		} catch (IOException e) {
			byteData2 = null;
			length = 0;
			return -3;
		}
		// Frame count: 176400 bytes of 16-bit stereo give 44100 frames.
		mSample = length / (ch*bit);
		return 0;
	}

    /**
     * Builds a new track only when the loaded data's channel count or rate differs from the
     * current track's; blocks and buffers are resized with it.
     */
    void open_audioTrack() {
        if (sVch!=ch||samples!=Svsamples) {
        	sVch = ch;
        	Svsamples=samples;

    		if (audioTrack !=null) {
		   		if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) audioTrack.stop();
        		audioTrack.flush();
        		audioTrack.release();
        	}

	       	 if (samples < 32000) Seido=3; else Seido=3;
           if (ch == 1) {
              // Mono track buffer is twice the minimum for the recording rate, made even; the
              // track itself plays at the data's rate.
              BufsizeB1 = AudioTrack.getMinBufferSize(Recsamples, AudioFormat.CHANNEL_CONFIGURATION_MONO,
             		AudioFormat.ENCODING_PCM_16BIT) * 2;
							BufsizeB1 += BufsizeB1%2;
              audioTrack1 = new AudioTrack(AudioManager.STREAM_MUSIC, samples,
                    AudioFormat.CHANNEL_OUT_MONO,
              AudioFormat.ENCODING_PCM_16BIT, BufsizeB1,
              AudioTrack.MODE_STREAM);
              if (samples < 32000) {
                 // Below 32000 Hz the block shrinks to 70% of the track buffer: 7040 becomes 4928.
                 BufsizeB1 = (int) (BufsizeB1*0.7);
                 BufsizeB1 += BufsizeB1%4;
							}
              // Mono frames are 2 bytes, so the block length in frames is half its byte size.
              BufsizeSample1 = BufsizeB1 / 2;
              BufsizeB = BufsizeB1;
              BufsizeSample = BufsizeSample1;
              audioTrack = audioTrack1;
           } else {
              if (samples < 32000) {
                 // Stereo below 32000 Hz uses twice the minimum for the recording rate; at higher
                 // rates the minimum for the data's own rate.
                 BufsizeB2 = AudioTrack.getMinBufferSize(Recsamples, AudioFormat.CHANNEL_OUT_STEREO,
                      AudioFormat.ENCODING_PCM_16BIT) * 2;
              } else {
                 BufsizeB2 = AudioTrack.getMinBufferSize(samples, AudioFormat.CHANNEL_OUT_STEREO,
                       AudioFormat.ENCODING_PCM_16BIT);
							}
              BufsizeB2 += BufsizeB2%4;
              audioTrack2 = new AudioTrack(AudioManager.STREAM_MUSIC, samples,
                  AudioFormat.CHANNEL_OUT_STEREO,
                  AudioFormat.ENCODING_PCM_16BIT, BufsizeB2,
                  AudioTrack.MODE_STREAM);
              if (samples < 32000) {
                 BufsizeB2 = (int) (BufsizeB2*0.7);
                 BufsizeB2 += BufsizeB2%4;
							}
							// Stereo frames are 4 bytes.
							BufsizeSample2 = BufsizeB2 / 4;
           		BufsizeB = BufsizeB2;
           		BufsizeSample = BufsizeSample2;
           		audioTrack = audioTrack2;
    		}
    		          // The listener goes on the new track, and the silence, output and staging
    		          // buffers are reallocated for the new block size.
    		          SetaudioPlayback();
    		          buff0 = new byte[BufsizeB];
    		          buff1 = new byte[BufsizeB];
    		          buffw = new byte[BufsizeB*3+256];
    }
  }
    /**
     * Attaches to each existing track a listener that, per notification, picks the feeder by data
     * source and by whether speed and pitch are both exactly 1.0, and stops playback when the
     * feeder returns false.
     */
    void SetaudioPlayback() {
    	if (audioTrack1 !=null) {
			audioTrack1.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
			public void onPeriodicNotification(final AudioTrack track) {
				// The mono track tries the direct buffer, then the mapping, then tmpis.
				if (SwMem) {
					if (Bbuffer != null) {
						if (speed==1.0&&pitch==1.0) {
							if (!BlockWriteAudioTrack1Bbuf()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
							}
						} else if (!BlockWriteAudioTrackBbuf()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
						}
					} else if (Mapbuffer != null) {
						if (speed==1.0&&pitch==1.0) {
							if (!BlockWriteAudioTrack1Map()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
							}
						} else if (!BlockWriteAudioTrackMap()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
						}
					} else {
						if (speed==1.0&&pitch==1.0) {
							if (!BlockWriteAudioTrack1M()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
							}
						} else if (!BlockWriteAudioTrackM()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
						}
					}
				} else {
					if (speed == 1.0 && pitch==1.0) {
						if (!BlockWriteAudioTrack1()) {
							track.flush();
							track.stop();
							ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
							_toggleButton.setChecked(false);
						}
					} else if (!BlockWriteAudioTrack()) {
							track.flush();
							track.stop();
							ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
							_toggleButton.setChecked(false);
					}
					}
			}
				public void onMarkerReached(AudioTrack track) {
				}
				});
		}
			if (audioTrack2 !=null) {
				audioTrack2.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
				public void onPeriodicNotification(final AudioTrack track) {
					// For SwMem data the stereo track always reads through tmpis.
					if (SwMem) {
						if (speed==1.0&&pitch==1.0) {
							if (!BlockWriteAudioTrack1M()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
							}
						} else if (!BlockWriteAudioTrackM()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
						}
					} else {
						if (speed == 1.0 && pitch==1.0) {
							if (!BlockWriteAudioTrack1()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
							}
						} else if (!BlockWriteAudioTrack()) {
								track.flush();
								track.stop();
								ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
								_toggleButton.setChecked(false);
						}
						 }
				}
				public void onMarkerReached(AudioTrack track) {
				}
				});

		}
	}

	/**
	 * Creates the save folder and the app folder on external storage, only while that storage is
	 * mounted.
	 */
	void mymkdir()
	{
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			if (!dataDir.exists()) {
				dataDir.mkdirs();
			}
			File dataDir2 = new File(Environment.getExternalStorageDirectory(), getPackageName());
			if (!dataDir2.exists()) {
				dataDir2.mkdirs();
			}
		}
	}

	/**
	 * Record callback: reads each full buffer, updates the meter peak, appends the data to tmpfile
	 * and enforces the recording limit.
	 */
	public class AudioCallback implements AudioRecord.OnRecordPositionUpdateListener
	{
		AudioTrack player = null;
		AudioRecord record = null;
		/**
		 * Its own buffer, distinct from the activity field of the same name.
		 */
		byte inputBuffer[] = new byte[input_buff_size];
		int decoded_bytes = 0;

		AudioCallback(AudioRecord ar) {
		  record = ar;
		}

		public void onPeriodicNotification(AudioRecord r) {
			int cnt;
			mmax = 0;
			cnt = r.read(inputBuffer, 0, input_buff_size);
			int i = 0;

			// peak of the high bytes of the 16-bit samples
			for (byte c : inputBuffer)
			{
				if (i != 0)
				{
					short w = (short) (c << 8);
					if (Math.abs(w) > mmax)
						mmax = Math.abs(w);
				}
				i = ~i;
			}
			try {
				 if (tmpos != null) tmpos.write(inputBuffer);
				} catch (IOException e1) { }
				// TCnt adds the byte count returned by read.
				TCnt += cnt;
				if (TCnt > Maxsample) {
					// recording limit reached
					SwRec = false;
					StopRec();
					// Unchecking Rec also runs the toggle's listener, whose unchecked branch
					// clears SwRec and calls StopRec.
					ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Rec);
					_toggleButton.setChecked(false);
				} else if (SwRec) Meter();
			}

		public void onMarkerReached(AudioRecord r) {
		}
	}

	@Override
	public void onFileSelect(File file) {
							// The chosen file's folder becomes the start folder for the next
							// dialog.
							m_strInitialDir = file.getParent();
							selectpath = file.getPath();
							LoadStart();
	}

	/**
	 * Shows a non-cancelable progress dialog and loads selectpath on a worker thread through run.
	 */
	public void LoadStart() {
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(selectpath + " \u30d5\u30a1\u30a4\u30eb\u30ed\u30fc\u30c9\u4e2d\u30fb\u30fb\u30fb");
		progressDialog.setCancelable(false);
		progressDialog.setMax(100);
		progressDialog.incrementProgressBy(30);
		progressDialog.incrementSecondaryProgressBy(70);
		progressDialog.show();
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		try {
		WaveLoad(selectpath);
		} catch (Exception e) {
		}
		// The Handler finishes on the UI thread, where the views may be touched.
		handler.sendEmptyMessage(0);
	}

	/**
	 * After a load, selects the whole file, resets zoom and scroll, redraws, resets the native
	 * state and enables Play; the title is in parentheses when the data is read from file.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (SwMem) {
				setTitle("(" + selectpath + ")");
			} else {
				setTitle(selectpath);
			}
			block = ch * 2;
			TrimX[0] = 0;
			// Example: 176400 bytes stereo give block 4, TrimX[1] = 44099 and plength 176396.
			TrimX[1] = (length - 1) / block;
			scale = 1;
			Pos0 = 0;
			plength = TrimX[1]*block;
			drawwave();
			smbPitchShiftinit(framesize, samples, ch, Seido);
			ToggleButton _toggleButton = (ToggleButton) findViewById(R.id.Play);
			_toggleButton.setEnabled(true);
			progressDialog.dismiss();
		}
	};

	/**
	 * Speed percentages; the blank first entry is shown when the picker value has no match.
	 */
	private String[] items = { "", "20", "30", "40", "50", "60", "70", "80", "90",
	        "100", "110", "120", "130", "140", "150", "160", "170", "180",
	        "190", "200" };

	/**
	 * Choosing a speed entry sets both the picker and speed; the blank entry changes nothing.
	 */
	class MyOnItemSelectedListener1 implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Spinner spinner = (Spinner) parent;
			NumberPicker np = (NumberPicker) findViewById(R.id.numberPicker1);
			String w = spinner.getSelectedItem().toString();
			if (!w.equals("")) {
				int num = Integer.parseInt(w);
				np.setValue(num);
				speed=num/100.0;
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0){}
	}

	// settings screen
	private final static int MENU_ITEM1 = Menu.FIRST;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// One options item with the preferences icon and an empty title opens the settings screen.
		menu.add(
					0,
					MENU_ITEM1,
					Menu.NONE,
					""
				).setIcon(
						android.R.drawable.ic_menu_preferences
				); 
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) {
			case MENU_ITEM1:
				Intent intent = new Intent(this, MyPrefsActivity.class);
				startActivityForResult(intent,REQUEST_CODE);
				return true;
		}
		return false;
	}
	protected void onActivityResult(int requestCode, int resultCode,Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Preferences are reread only when the settings screen returns RESULT_CANCELED.
		switch(resultCode)
		{
			case RESULT_CANCELED:
				readPreferences();
				break;
		}
	}

	/**
	 * Loads the save folder (key saveforder) and the dialog start folder (key loadforder, default
	 * "/").
	 */
	private void readPreferences()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String preferenceValue;
		preferenceValue = preferences.getString("saveforder", ForderSelectionDialog.DEFAULT_FOLDER_PATH);
		dataDir = new File(preferenceValue);
		preferenceValue = preferences.getString("loadforder", "/");
		m_strInitialDir = preferenceValue;
	}

	/**
	 * Native methods from the library loaded in onCreate: AIFF rate decoding, MP3-to-WAV
	 * conversion, and the pitch shift with its init call used by the processed playback paths.
	 */
	public native double ConvertFromIeeeExtended(byte[] xbuffer);
	public native int mp32wav(String inPath, String outPath);
	public native void smbPitchShift(double pitchRatio, int numSampsToProcess, byte[] indata2, byte[] outdata2, int offset, int ch, double speed);
	public native void smbPitchShiftinit(int fftFrameSizel, double sampleRate, int ch, int overlap);
}
