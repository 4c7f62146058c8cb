/*
 * Captures a handwritten signature on a SurfaceView and can replay stored points in view-only
 * mode. Touch events are clamped to the view, thinned by PRECISION, stored as signaturePoint
 * entries in points and turned into short line Paths that the inner SigDrawer keeps and repaints
 * together with a fixed frame of border, signing line and X mark. surfaceCreated builds the
 * brushes and surfaceChanged computes the frame geometry, so both must run before strokes draw
 * correctly. A redraw-on-new flag gates drawing while paused or while no surface exists.
 */
package com.gartalin.rxpad.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gartalin.rxpad.R;
import com.gartalin.rxpad.objects.signaturePoint;
import com.gartalin.rxpad.preferences.preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class signatureView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * These geometry fields are static, so every instance shares them and the latest
	 * surfaceChanged sets them; this one holds the square X mark at the left end of the signing
	 * line.
	 */
	private static class sigX{
		public static int left;
		public static int right;
		public static int top;
		public static int bottom;
		public static int size;
	}
	/**
	 * Last known view size, used to clamp touches and to draw the border.
	 */
	private static class view{
		public static int width;
		public static int height;
	}
	/**
	 * Horizontal signing line, inset by a sixteenth of the width on each side.
	 */
	private static class sigLine{
		public static int xStart;
		public static int xEnd;
		public static int y;
	}
	/**
	 * Minimum move in pixels on either axis before a new point is kept; it is width/100, so 8 for
	 * an 800-pixel-wide view.
	 */
	public static int PRECISION;
	
	protected SigDrawer sigDrawer;
	public boolean ViewOnlyMode = false;
	/**
	 * Kept points in touch order; a point with isFirst set begins a new stroke.
	 */
	public List<signaturePoint> points;
	/**
	 * Last touch position seen, used as the start of the next segment.
	 */
	private signaturePoint previousPoint;
	
	/**
	 * Brushes are static and rebuilt by every surfaceCreated.
	 */
	private static Paint sigBrush;
	private static Paint boxBrush;
	private static Paint lineBrush;
	
	public signatureView(Context context)
	{
		super(context);
		// Setup is skipped in the layout editor preview.
		if (!this.isInEditMode()){ startView(); }
	}
	public signatureView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		if (!this.isInEditMode()){ startView(); }
	}
	public signatureView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (!this.isInEditMode()){ startView(); }
	}
	
	private void startView()
	{
		if (preferences.getSecureSignatureView())
		{
			// A secure SurfaceView keeps its contents out of screenshots and non-secure displays.
			this.setSecure(true);
		}
		
		getHolder().addCallback(this);
		sigDrawer = new SigDrawer(getHolder());
		points = new ArrayList<signaturePoint>();
		previousPoint = new signaturePoint();
	}
	/**
	 * Paths added while paused are still stored and appear at the next redraw.
	 */
	public void Pause()
	{
		sigDrawer.setRedrawOnNew(false);
	}
	public void Resume()
	{
		sigDrawer.setRedrawOnNew(true);
	}
	
	/**
	 * Builds one segment from the previous point to each point that does not begin a stroke, so
	 * separate strokes stay unconnected; points A(first), B, C(first), D give segments A-B and
	 * C-D. Redraw is then enabled so the whole batch draws in one pass.
	 */
	public void AddPoints(List<signaturePoint> list)
	{
		signaturePoint prev = new signaturePoint();
		points.addAll(list);
		List<Path> lines = new ArrayList<Path>();
		
		for (signaturePoint point : list)
		{
			if (!point.isFirst)
			{
				Path adddPath = new Path();
				adddPath.moveTo(prev.x,prev.y);
				adddPath.lineTo(point.x,point.y);
				lines.add(adddPath);
			}
			prev = point;
		}
		
		sigDrawer.setRedrawOnNew(true);
		sigDrawer.addSigPaths(lines);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Touches are consumed and ignored in view-only mode.
		if (ViewOnlyMode){ return true; }
		
		signaturePoint point = new signaturePoint();
		point.x = (int)e.getX();
		point.y = (int)e.getY();
		// Clamped into 0..width and 0..height so stored points stay inside the view.
		if (point.x < 0){ point.x = 0; }
		if (point.y < 0){ point.y = 0; }
		if (point.x > view.width){ point.x = view.width; }
		if (point.y > view.height){ point.y = view.height; }

		boolean add = false;
		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			// A down touch starts a stroke; it is stored but draws nothing until the next kept
			// point.
			point.isFirst = true;
			add = true;
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			boolean addX = false;
			boolean addY = false;
			
			// A move is kept if either axis changes by more than PRECISION; with PRECISION 8, a
			// move of 5 in x and 9 in y is kept.
			if (Math.abs(previousPoint.x - point.x) > PRECISION){ addX = true; }
			if (Math.abs(previousPoint.y - point.y) > PRECISION){ addY = true; }
			
			if (addX || addY)
			{
				Path adddPath = new Path();
				adddPath.moveTo(previousPoint.x,previousPoint.y);
				adddPath.lineTo(point.x,point.y);
				
				if (sigDrawer != null){ sigDrawer.addSigPath(adddPath); }
				
				add = true;
			}
			else
			{
				// Too small a move: keep the previous point so small moves accumulate
				return true;
			}
		}
		else if (e.getAction() == MotionEvent.ACTION_UP)
		{
			// The up touch always closes the stroke with a segment, even one shorter than
			// PRECISION.
			int prevx = previousPoint.x;
			int prevy = previousPoint.y;
			if (prevx == point.x && prevy == point.y){ prevy--; } //Add a little to prevent no-path
			
			Path adddPath = new Path();
			adddPath.moveTo(prevx,prevy);
			adddPath.lineTo(point.x,point.y);
			if (sigDrawer != null){ sigDrawer.addSigPath(adddPath); }
			add = true;
		}
		if (add){ points.add(point); }
		// The kept point becomes the start of the next segment, including a down point.
		previousPoint = point;
		return true;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		sigBrush = new Paint();
		sigBrush.setAntiAlias(true);
		sigBrush.setColor(getResources().getColor(R.color.sigColor));
		sigBrush.setStyle(Paint.Style.STROKE);
		sigBrush.setStrokeJoin(Paint.Join.ROUND);
		sigBrush.setStrokeCap(Paint.Cap.ROUND);
		sigBrush.setStrokeWidth(4);
		
		lineBrush = new Paint();
		lineBrush.setAntiAlias(true);
		lineBrush.setColor(getResources().getColor(R.color.lineColor));
		lineBrush.setStyle(Paint.Style.STROKE);
		lineBrush.setStrokeJoin(Paint.Join.ROUND);
		lineBrush.setStrokeCap(Paint.Cap.ROUND);
		lineBrush.setStrokeWidth(2);
		
		boxBrush = new Paint();
		boxBrush.setAntiAlias(true);
		boxBrush.setColor(getResources().getColor(R.color.boxColor));
		boxBrush.setStyle(Paint.Style.STROKE);
		boxBrush.setStrokeJoin(Paint.Join.ROUND);
		boxBrush.setStrokeCap(Paint.Cap.ROUND);
		boxBrush.setStrokeWidth(2);
		
		Log.d("FSI-Debug", "Surface Created");
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		// Uses the view's own size rather than the width and height passed in.
		view.width = this.getWidth();
		view.height = this.getHeight();
		
		//Setup X Sign and line
		sigLine.xStart = view.width / 16;
		sigLine.xEnd = view.width - sigLine.xStart;
		// For an 800x400 view: xStart 50, xEnd 750, line y = 40*8 = 320, X size 64, so the X spans
		// x 50..114 and y 256..320. Dividing before multiplying truncates, so a height of 405 also
		// gives 320.
		sigLine.y = (view.height / 10) * 8;
		
		sigX.size = sigLine.y / 5;
		sigX.left = sigLine.xStart;
		sigX.right = sigX.left + sigX.size;
		sigX.top = sigLine.y - sigX.size;
		sigX.bottom = sigLine.y;
		
		PRECISION = view.width / 100;
		
		// Drawing resumes whenever a surface is available again.
		sigDrawer.setRedrawOnNew(true);
		if (!ViewOnlyMode)
		{
			// In view-only mode the frame is left for AddPoints to draw. Otherwise the frame is
			// drawn with any strokes already kept, as when the surface comes back.
			sigDrawer.redraw();
		}
		
		Log.d("FSI-Debug", "Surface Changed");
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Stops drawing once the surface is gone; paths keep collecting and show at the next
		// surfaceChanged.
		sigDrawer.setRedrawOnNew(false);
		Log.d("FSI-Debug", "Surface Destroyed");
	}
	
	/**
	 * Keeps every stroke Path and, when allowed, repaints the full frame plus all paths each time
	 * one is added.
	 */
	private class SigDrawer {
		private final SurfaceHolder surfaceHolder;
		private final List<Path> sigPaths;
		/**
		 * Gates drawing on each addition; paths are stored whether it is set or not.
		 */
		private final AtomicBoolean redrawOnNew;
		
		SigDrawer(SurfaceHolder surfaceHolder)
		{
			this.surfaceHolder = surfaceHolder;
			// Synchronized list so additions and the redraw loop share one lock.
			sigPaths = Collections.synchronizedList(new ArrayList<Path>());
			redrawOnNew = new AtomicBoolean(true);
		}
		
		void setRedrawOnNew(boolean value){ redrawOnNew.set(value); }
		
		void addSigPaths(List<Path> toDraw)
		{
			sigPaths.addAll(toDraw);
			
			if (redrawOnNew.get()){ redraw(); }
		}
		void addSigPath(Path toDraw)
		{
			sigPaths.add(toDraw);
			
			if (redrawOnNew.get()){ redraw(); }
		}
		
		/**
		 * Draws the frame alone, with no strokes.
		 */
		void DrawInitial()
		{
			Canvas c = null;
			try {
				// lockCanvas can return null when no surface is ready; the exception that follows
				// is caught and printed, and nothing is posted because c stays null.
				c = surfaceHolder.lockCanvas(null);
				c.drawColor(getResources().getColor(R.color.boxBkgColor));
				
				c.drawLine(sigLine.xStart, sigLine.y, sigLine.xEnd, sigLine.y, lineBrush); // Write on line

                c.drawLine(sigX.left, sigX.top, sigX.right, sigX.bottom, lineBrush); //X Line 1
                c.drawLine(sigX.left, sigX.bottom, sigX.right, sigX.top, lineBrush); //X Line 2
				
				//Box lines
				c.drawLine(1, 1, 1, view.height - 1, boxBrush);
				// Inset by one pixel so the 2-pixel border stays inside the surface.
				c.drawLine(1, 1, view.width - 1, 1, boxBrush);
				c.drawLine(view.width - 1, view.height - 1, 1, view.height - 1, boxBrush);
				c.drawLine(view.width - 1, view.height - 1, view.width - 1, 1, boxBrush);
			} catch (Exception ex){ ex.printStackTrace(); } 
			finally {
				if (c != null)
				{
					try {
						surfaceHolder.unlockCanvasAndPost(c);
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
		
		/**
		 * Repaints from scratch each time, so its cost grows with the number of stored paths.
		 */
		private void redraw()
		{
			Log.d("FSI-Debug","Starting to draw canvas");
			Canvas c = null;
			try {
				c = surfaceHolder.lockCanvas(null);
				c.drawColor(getResources().getColor(R.color.boxBkgColor));
				
				c.drawLine(sigLine.xStart, sigLine.y, sigLine.xEnd, sigLine.y, lineBrush); // Write on line
				
				c.drawLine(sigX.left, sigX.top, sigX.right, sigX.bottom, lineBrush); //X Line 1
				c.drawLine(sigX.left, sigX.bottom, sigX.right, sigX.top, lineBrush); //X Line 2
				
				//Box lines
				c.drawLine(1, 1, 1, view.height - 1, boxBrush);
				c.drawLine(1, 1, view.width - 1, 1, boxBrush);
				c.drawLine(view.width - 1, view.height - 1, 1, view.height - 1, boxBrush);
				c.drawLine(view.width - 1, view.height - 1, view.width - 1, 1, boxBrush);
				
				// Iterating a synchronized list needs its lock held, or a concurrent add could
				// break the loop.
				synchronized(sigPaths)
				{
					for(Path p : sigPaths)
					{
						c.drawPath(p, sigBrush);
					}
				}
			} catch (Exception ex){ ex.printStackTrace(); }
			finally {
				if (c != null)
				{
					try {
						surfaceHolder.unlockCanvasAndPost(c);
					} catch (Exception e) { e.printStackTrace(); }
				}
			}
		}
		
	}//SigDrawer
}
