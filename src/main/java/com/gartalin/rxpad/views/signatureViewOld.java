/*
 * Captures a finger-drawn signature and repaints it continuously on a background thread. Touch
 * events are clamped to the view's bounds, and moves no larger than PRECISION are dropped. Each
 * kept point goes into points, and each line segment is handed to SigThread as a Path.
 * surfaceCreated builds the brushes. surfaceChanged computes the baseline, X-mark and border
 * geometry and starts or replaces the thread, and surfaceDestroyed stops it and waits for it to
 * finish. The layout holders, PRECISION and the brushes are static, so every instance shares them.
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

public class signatureViewOld extends SurfaceView implements SurfaceHolder.Callback
{
	protected SigThread drawThread;
	public List<signaturePoint> points;
	
	/**
	 * Smallest move, in pixels on either axis, that a drag must exceed to be kept; surfaceChanged
	 * sets it to 1% of the view width.
	 */
	public static int PRECISION;
	
	private static Paint lineBrush, sigBrush, boxBrush;
	private signaturePoint previousPoint;
	
	public boolean ViewMode = false;
	
	public signatureViewOld(Context context) 
	{
		super(context);
		
		if (!this.isInEditMode())
			startView();
    }
	
	public signatureViewOld(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		if (!this.isInEditMode())
			startView();
    }
	
	public signatureViewOld(Context context, AttributeSet attrs, int defStyle) 
	{
        super(context, attrs, defStyle);
            
		if (!this.isInEditMode())
			startView();
    }
	
	private void startView()
	{
		if (preferences.getSecureSignatureView())
			this.setSecure(true);
		
	    getHolder().addCallback(this);

	    drawThread = new SigThread(getHolder());
	    
	    points = new ArrayList<signaturePoint>();
	    
	    // A new signaturePoint starts at (0,0), so the first move compares against the origin.
	    previousPoint = new signaturePoint(); //default all to 0 so first point should pass distance tests
	}
	
	public void Pause()
	{
		drawThread.setRunning(false);
	}
	
	public void Resume()
	{
		// Setting the flag first keeps a thread that is still alive looping, rather than letting
		// it exit.
		drawThread.setRunning(true);
		// Pause let the draw thread end; while the surface is up, surfaceChanged starts a new one.
		if (!drawThread.isAlive() && getHolder().getSurface().isValid())
			surfaceChanged(getHolder(), 0, getWidth(), getHeight());
	}

	/**
	 * Appends saved points and rebuilds their segments: each point not marked isFirst is joined to
	 * the point before it, while an isFirst point starts a new stroke with no connecting line.
	 */
	public void AddPoints(List<signaturePoint> pts)
	{
		signaturePoint lastPoint = new signaturePoint();
		Path tPath = new Path();

		points.addAll(pts);
		
		for (signaturePoint p : pts)
		{
			if (!p.isFirst)
			{
				tPath = new Path();
				tPath.moveTo(lastPoint.x, lastPoint.y);
				tPath.lineTo(p.x, p.y);
				drawThread.addSigPath(tPath);
			}
			
			lastPoint = p;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// In view mode every touch is consumed and ignored, so nothing is recorded.
		if (this.ViewMode)
			return true; //don't handle on View MODE
		
		boolean addPoint = false;
		signaturePoint newPoint = new signaturePoint();
		newPoint.x = (int)event.getX();
		newPoint.y = (int)event.getY();
		
		if (newPoint.x < 0)
			newPoint.x = 0;
		if (newPoint.y < 0)
			newPoint.y = 0;
		
		// Clamping uses the size stored by the last surfaceChanged, so a drag off the edge is
		// pinned to the border.
		if (newPoint.x > view.width)
			newPoint.x = view.width;

		if (newPoint.y > view.height)
			newPoint.y = view.height;
		
		// A press starts a stroke and draws nothing yet; its point is flagged isFirst so a later
		// AddPoints does not connect it to the previous stroke.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			newPoint.isFirst = true;
			addPoint = true;
		}
		else if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			boolean passedX = false;
			boolean passedY = false;
			
			// Example with PRECISION 8 and previous point (100,100): (105,108) is dropped because
			// neither difference exceeds 8, while (105,109) is kept.
			if (Math.abs(previousPoint.x - newPoint.x) > signatureViewOld.PRECISION)
				passedX = true;
			
			if (Math.abs(previousPoint.y - newPoint.y) > signatureViewOld.PRECISION)
				passedY = true;
			
			if (!passedX && !passedY)
				return true; //keep going, don't do anything with this point
			
			addPoint = true;
			
			Path tPath = new Path();
			tPath.moveTo(previousPoint.x, previousPoint.y);
			tPath.lineTo(newPoint.x, newPoint.y);
			
			drawThread.addSigPath(tPath);
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			Path tPath = new Path();

			//try to prevent dot problems in signature
			
			int prevX = previousPoint.x;
			int prevY = previousPoint.y;
			
			// A tap that lifts where it went down would make a zero-length path; shifting the
			// start up by one pixel leaves a visible dot.
			if (prevX == newPoint.x && prevY == newPoint.y)
				prevY--;
			

			tPath.moveTo(prevX, prevY);
			tPath.lineTo(newPoint.x, newPoint.y);
			
			drawThread.addSigPath(tPath);
			
			addPoint = true;
		}
		
		if (addPoint)
			points.add(newPoint);
		
		// Updated for every action that gets this far, including ones that add no point, so the
		// next move measures from here.
		previousPoint = newPoint;
		
		return true;
	} 
	
	private static class sigLine
	{
		public static int xStart;
		public static int xEnd;
		public static int y;
	}
	
	private static class sigX
	{
		public static int left;
		public static int right;
		public static int top;
		public static int bottom;
		
		public static int size;
	}
	
	private static class view
	{
		public static int width;
		public static int height;
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		view.width = this.getWidth();
		view.height = this.getHeight();
		
		// Example at 800x400: the baseline runs from x 50 to 750 at y 320, the X is 64 pixels
		// square from (50,256) to (114,320), and PRECISION becomes 8.
		sigLine.xStart = view.width / 16;
		sigLine.xEnd = view.width - sigLine.xStart;
		sigLine.y = (view.height / 10) * 8;
		
		sigX.size = sigLine.y / 5;
		sigX.left = sigLine.xStart;
		sigX.right = sigX.left + sigX.size;
		sigX.top = sigLine.y - sigX.size;
		sigX.bottom = sigLine.y;
		
		PRECISION = view.width / 100;

		
		// A thread that was created but never started is simply started here.
		if (!drawThread.isAlive())
		{
			// A thread can start only once, so an ended one is replaced by a new thread that
			// draws the same paths.
			if (drawThread.getState() == Thread.State.TERMINATED)
			{
				List<Path> paths = drawThread.sigPaths;
				drawThread = new SigThread(getHolder());
				drawThread.sigPaths = paths;
			}
			drawThread.setRunning(true);
			drawThread.start();
		}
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
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		 // join is retried after each interruption so the thread has stopped drawing before the
		 // surface is torn down.
		 boolean retry = true;
		 drawThread.setRunning(false);
		 
		 while (retry) 
		 {
			 try 
			 {
				 drawThread.join();
				 retry  = false;
			 } 
			 catch (InterruptedException e) 
			 {
			 }
		 }
	}

	
	private class SigThread extends Thread
	{
		private SurfaceHolder surfaceHolder;
		private boolean run;
		
		//Drawn paths
		private List<android.graphics.Path> sigPaths;
	 
	    public SigThread(SurfaceHolder surfaceHolder) 
	    {
	        this.surfaceHolder = surfaceHolder;    
	        
	        // The list is read by the draw loop and written from touch handling on the UI thread,
	        // so every access is guarded by its own lock.
	        sigPaths = Collections.synchronizedList(new ArrayList<android.graphics.Path>());
	        this.setName("signatureViewThread");
	        
	        this.run = true;
	    }
	    
	    public void addSigPath(android.graphics.Path path)
	    {
	    	synchronized (sigPaths)
	    	{
	    		sigPaths.add(path);
	    	}
	    }
	    
	    public void setRunning(boolean run)
	    {
	    	this.run = run;
	    }

	    @Override
	    public void run() 
	    {
	      Canvas c = null;
	      
	      // Each pass redraws the whole frame with no delay: background, baseline, X mark, border,
	      // then every stored segment in the order it was added.
	      while(run)
	      {
	    	  try
	    	  {
		        c = surfaceHolder.lockCanvas(null);
		        c.drawColor(getResources().getColor(R.color.boxBkgColor));
		        
		        synchronized (sigPaths)
		        {
		        	Log.d("FSI-Debug","Drawing Signature Canvas");
		        	//Draw the box lines
			        c.drawLine(sigLine.xStart, sigLine.y, sigLine.xEnd, sigLine.y, lineBrush);
			        
			        c.drawLine(sigX.left, sigX.top, sigX.right, sigX.bottom, lineBrush);
			        c.drawLine(sigX.left, sigX.bottom, sigX.right, sigX.top, lineBrush);
			        
			        c.drawLine(1, 1, 1, view.height - 1, boxBrush); //left
			        c.drawLine(1, 1, view.width - 1, 1, boxBrush); //top
			        c.drawLine(view.width - 1, view.height - 1, 1, view.height - 1, boxBrush); //bottom
			        c.drawLine(view.width - 1, view.height - 1, view.width - 1, 1, boxBrush); //right
		        	
		        	for (android.graphics.Path sigPath : sigPaths)
		        		c.drawPath(sigPath, sigBrush);
		        }
	        
	          
	    	  }
	    	  catch (Exception ex)
	    	  {}
	    	  finally 
	    	  {
		    	  // Any exception in a frame is swallowed, and the canvas is posted only if it was
		    	  // actually locked.
		    	  try
		    	  {
			        if(surfaceHolder != null && c != null)
			        	surfaceHolder.unlockCanvasAndPost(c);
		    	  }
		    	  catch (Exception ex)
		    	  {}
	    	  }
	      }
	    }
	  }
}
