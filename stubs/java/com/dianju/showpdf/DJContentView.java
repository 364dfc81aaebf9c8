// Stand-in for the dianju PDF view (a document renderer with handwriting and stamps): it holds the
// opened file's bytes, keeps the notes and values set on it, draws finger strokes while the
// handwriting action (4) is on, and verifies no licence key: verifyLic never returns 1.
package com.dianju.showpdf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DJContentView extends View {
	public static final int ACTION_ERASE = 3;
	public static final int ACTION_HANDWRITE = 4;

	public boolean ispopWrite = false;
	public int currPopArea = -1;

	private byte[] file;
	private int currAction = 0;
	private boolean useFingerWrite = true;
	private final Paint pen = new Paint();
	private final List<Path> strokes = new ArrayList<Path>();
	private Path current;
	private final Map<String, List<String>> notes = new LinkedHashMap<String, List<String>>();

	public DJContentView(Context context) {
		super(context);
		setBackgroundColor(Color.WHITE);
		pen.setAntiAlias(true);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeWidth(5);
		pen.setColor(Color.BLACK);
	}

	public boolean openTempFile(String path) {
		file = read(path);
		return file != null;
	}

	public boolean openFile(String path) {
		file = read(path);
		strokes.clear();
		invalidate();
		return file != null;
	}

	public boolean saveFile(String path) {
		if (file == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(file);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public byte[] getFile() {
		return file;
	}

	/** No key is ever accepted by the stand-in. */
	public int verifyLic(String key) {
		return 0;
	}

	public String getserialno() {
		return "DJ-STANDIN-0000";
	}

	public void setPenProp(int width, int color) {
		pen.setStrokeWidth(width);
		pen.setColor(color);
	}

	public int getCurrAction() {
		return currAction;
	}

	public void setCurrAction(int action) {
		currAction = action;
	}

	public void undoAll(boolean all) {
		strokes.clear();
		current = null;
		invalidate();
	}

	public void setUseFingerWrite(boolean use) {
		useFingerWrite = use;
	}

	public boolean insertNote(String name, int type, int page, int x, int y, int w, int h) {
		if (!notes.containsKey(name)) {
			notes.put(name, new ArrayList<String>());
		}
		return true;
	}

	public int getCurrPage() {
		return 0;
	}

	public boolean setValue(String name, String value) {
		List<String> values = notes.get(name);
		if (values == null) {
			return false;
		}
		values.add(value);
		return true;
	}

	public boolean pasteNodesToArea(String name, String data) {
		return setValue(name, data);
	}

	public void freshPDF() {
		invalidate();
	}

	public void setScreeanChange(boolean changed) {
		if (changed) {
			requestLayout();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!useFingerWrite || (currAction != ACTION_HANDWRITE && currAction != ACTION_ERASE)) {
			return super.onTouchEvent(event);
		}
		if (currAction == ACTION_ERASE) {
			if (event.getActionMasked() == MotionEvent.ACTION_UP && !strokes.isEmpty()) {
				strokes.remove(strokes.size() - 1);
				invalidate();
			}
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			current = new Path();
			current.moveTo(event.getX(), event.getY());
			strokes.add(current);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (current != null) {
				current.lineTo(event.getX(), event.getY());
			}
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Path p : strokes) {
			canvas.drawPath(p, pen);
		}
	}

	private static byte[] read(String path) {
		try {
			InputStream in = new FileInputStream(new File(path));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}
}
