/*
 * Shows its bitmap scaled to keep its aspect ratio and, in rect mode, draws a movable,
 * pinch-resizable face rectangle. It also draws eye, nose and mouth boxes that the native
 * UpdateFaceData computes from that rectangle. onDraw fixes the displayed image size and offset,
 * which updateRect uses to clamp the rectangle and getFaceRect uses to map it into 480x640 image
 * coordinates. Touch input changes the position and scale fields, then requests a redraw.
 * getFaceRect relies on at least one onDraw having set m_Width and m_Height.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ImageViewFace extends ImageView {

    private Paint m_BitmapPaint = new Paint();
    Paint m_RectPaint = new Paint();
    Paint m_EyePaint = new Paint();
    Paint m_NosePaint = new Paint();
    Paint m_MouthPaint = new Paint();
    Rect m_DrawingRect = new Rect();
    Rect m_DrawingRectEye1 = new Rect();
    Rect m_DrawingRectEye2 = new Rect();
    Rect m_DrawingRectNose = new Rect();
    Rect m_DrawingRectMouth = new Rect();
    float m_PosX = 0.0f;
    float m_PosY = 0.0f;
    /**
     * Fractions of the view's width and height. 0.5 starts the rectangle at half the view in each
     * direction.
     */
    float m_ScaleX = 0.5f;
    float m_ScaleY = 0.5f;
    /**
     * Reused as output buffers for the native call on every draw. m_FaceRect is also returned by
     * getFaceRect, and the next onDraw overwrites it with view coordinates.
     */
    FaceRect m_FaceRect = new FaceRect();
    FaceRect m_FaceEye1 = new FaceRect();
    FaceRect m_FaceEye2 = new FaceRect();
    FaceRect m_FaceNose = new FaceRect();
    FaceRect m_FaceMouth = new FaceRect();
    private boolean m_RectMode = false;
    
    Rect mUsableRect = new Rect(0, 0, 0, 0);    
    
    float m_LastX = 0;
    float m_LastY = 0;
    boolean m_LastMultitouch = false;
    
    int m_Width;
    int m_Height;
    int m_Xoffset;
    int m_Yoffset;
        
	public ImageViewFace(Context context, AttributeSet attrs) {
		super(context, attrs);		
		m_RectPaint.setStyle(Paint.Style.STROKE);  
		m_RectPaint.setStrokeWidth(3);  
		m_RectPaint.setColor(Color.GRAY);
		m_EyePaint.setStyle(Paint.Style.STROKE);  
		m_EyePaint.setStrokeWidth(2);  
		m_EyePaint.setColor(Color.BLUE);
		m_NosePaint.setStyle(Paint.Style.STROKE);  
		m_NosePaint.setStrokeWidth(2);  
		m_NosePaint.setColor(Color.YELLOW);
		m_MouthPaint.setStyle(Paint.Style.STROKE);  
		m_MouthPaint.setStrokeWidth(2);  
		m_MouthPaint.setColor(Color.RED);
		m_BitmapPaint.setAntiAlias(true);
		m_BitmapPaint.setFilterBitmap(true);
		super.setDrawingCacheEnabled(false);  
		m_Width = 0;
		m_Height = 0;
		m_Xoffset = 0;
		m_Yoffset = 0;
		// The displayed size is still 0 here, so this yields an empty rectangle at the origin.
		updateRect();
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateRect();
	}
	 
	/**
	 * Example: image drawn 240x320 at x offset 40. A rectangle at left 100 and 120 wide gives x =
	 * (100 - 40) * 2 = 120 and w = 240.
	 */
	public FaceRect getFaceRect()
	{
		m_FaceRect.x = m_DrawingRect.left ;
		m_FaceRect.y = m_DrawingRect.top;
		m_FaceRect.w = m_DrawingRect.right - m_DrawingRect.left;
		m_FaceRect.h = m_DrawingRect.bottom - m_DrawingRect.top;
		
		// cut the offset
		m_FaceRect.x = m_FaceRect.x - m_Xoffset;
		m_FaceRect.y = m_FaceRect.y - m_Yoffset;
		
		
		float scaleW = 480.0f / m_Width;
		float scaleH = 640.0f / m_Height;
		
		m_FaceRect.x = (int)(m_FaceRect.x * scaleW);
		m_FaceRect.y = (int)(m_FaceRect.y * scaleH);
		m_FaceRect.w = (int)(m_FaceRect.w * scaleW);
		m_FaceRect.h = (int)(m_FaceRect.h * scaleH);
		
		return m_FaceRect;
	}
	
	public void setRectMode(boolean rectMode)
	{
		m_RectMode = rectMode;
		this.invalidate();
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		 
		 // Only a BitmapDrawable is supported; any other drawable type fails this cast.
		 BitmapDrawable drawable = (BitmapDrawable) super.getDrawable();
		 
		 if ((drawable == null) || (drawable.getBitmap() == null))
		 {
			 return;
		 }
		 
		 // get the canvas aspect ratio
		 int w1 = canvas.getWidth();
		 int h1 = canvas.getHeight();
		 // get the bitmap aspect ratio
		 int w2 = drawable.getBitmap().getWidth();
		 int h2 = drawable.getBitmap().getHeight();
		 float ratio1 = ((float)w1) / h1;
		 float ratio2 = ((float)w2) / h2;
		 // A bitmap relatively wider than the view fills the width, otherwise the height. Example:
		 // on a 480x800 view (ratio 0.6), a 300x800 bitmap (0.375) gets height 800, width 300 and
		 // x offset 90.
		 if (ratio2 > ratio1)
		 {
			 m_Width = w1;
			 m_Height = (int)(m_Width / ratio2);
		 }
		 else
		 {
			 m_Height = h1;
			 m_Width = (int)(m_Height * ratio2);
		 }
		 m_Xoffset = (w1 - m_Width)/2;
		 m_Yoffset = (h1 - m_Height)/2;		 
 		 // The vertical offset is forced to 0, so the image is drawn at the top while staying
 		 // centred horizontally.
 		 m_Yoffset = 0;
		 mUsableRect.left = m_Xoffset;
         mUsableRect.top = m_Yoffset;
         mUsableRect.right = m_Width + m_Xoffset;
         mUsableRect.bottom = m_Height + m_Yoffset;
        
         canvas.drawBitmap(drawable.getBitmap(), null, mUsableRect, m_BitmapPaint);

         
     	
         if (m_RectMode == true)
    	{
    		// The rectangle is clamped before it is drawn and passed to the native code in view
    		// coordinates. The feature rectangles it fills are drawn unchanged, in the same
    		// coordinates.
    		updateRect();
    		canvas.drawRect(m_DrawingRect, m_RectPaint);    		
    		m_FaceRect.x = m_DrawingRect.left ;
        	m_FaceRect.y = m_DrawingRect.top;
        	m_FaceRect.w = m_DrawingRect.right - m_DrawingRect.left;
        	m_FaceRect.h = m_DrawingRect.bottom - m_DrawingRect.top;
        	
        	FaceBlend.UpdateFaceData(m_FaceRect,m_FaceEye1,m_FaceEye2,m_FaceNose,m_FaceMouth);
        	        	
        	m_DrawingRectEye1.top = m_FaceEye1.y ;
            m_DrawingRectEye1.left = m_FaceEye1.x ;
            m_DrawingRectEye1.right = m_FaceEye1.x + m_FaceEye1.w;
            m_DrawingRectEye1.bottom = m_FaceEye1.y + m_FaceEye1.h;    
            canvas.drawRect(m_DrawingRectEye1,m_EyePaint);
            
            m_DrawingRectEye2.top = m_FaceEye2.y ;
            m_DrawingRectEye2.left = m_FaceEye2.x ;
            m_DrawingRectEye2.right = m_FaceEye2.x + m_FaceEye2.w;
            m_DrawingRectEye2.bottom = m_FaceEye2.y + m_FaceEye2.h;    
            canvas.drawRect(m_DrawingRectEye2,m_EyePaint);
                        
            m_DrawingRectNose.top = m_FaceNose.y ;
            m_DrawingRectNose.left = m_FaceNose.x ;
            m_DrawingRectNose.right = m_FaceNose.x + m_FaceNose.w;
            m_DrawingRectNose.bottom = m_FaceNose.y + m_FaceNose.h;    
            canvas.drawRect(m_DrawingRectNose,m_NosePaint);
            
            m_DrawingRectMouth.top = m_FaceMouth.y ;
            m_DrawingRectMouth.left = m_FaceMouth.x ;
            m_DrawingRectMouth.right = m_FaceMouth.x + m_FaceMouth.w;
            m_DrawingRectMouth.bottom = m_FaceMouth.y + m_FaceMouth.h;    
            canvas.drawRect(m_DrawingRectMouth,m_MouthPaint);
        	
    	}    	
	}
	
	/**
	 * Size is a fraction of the view size, capped at the displayed image size, and the position is
	 * then clamped into the image area. Example: width 300, x offset 90, m_PosX 350 and w 100 give
	 * 450 > 390, so x = 290. m_PosX and m_PosY themselves are not clamped, so a drag past an edge
	 * has to be reversed before the rectangle moves back.
	 */
	private void updateRect()
	{
		int w = (int)(m_ScaleX * (getWidth()));
		int h = (int)(m_ScaleY * (getHeight()));
		int x = (int)(m_PosX);
		int y = (int)(m_PosY);
		
		// Because w never exceeds m_Width, the right-edge correction below cannot push x left of
		// m_Xoffset.
		if (w > m_Width)
		{
			w = m_Width;
		}
		
		if (h > m_Height)
		{
			h = m_Height;
		}
		
		if (x < m_Xoffset)
		{
			x = m_Xoffset;
		}
		
		if (y < m_Yoffset)
		{
			y = m_Yoffset;
		}
		if (x + w > m_Width + m_Xoffset)
		{
			x = m_Width + m_Xoffset - w;
		}
		
		if (y + h > m_Height + m_Yoffset)
		{
			y = m_Height + m_Yoffset - h;
		}
		 
		
		m_DrawingRect.left = x;
		m_DrawingRect.top = y;
		m_DrawingRect.right = x + w;
		m_DrawingRect.bottom = y + h;   		
	}

	/**
	 * Returns false outside rect mode, so touches then fall through to other handlers.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		boolean consumed = false;
		if(m_RectMode == true)
		{
			if (event.getPointerCount() == 2)
			{
				// pinch zoom from the rect
				float x1 = event.getX(0);
				float x2 = event.getX(1);
				// Two fingers span the rectangle. Fingers at x 100 and 300 on a 480-wide view give
				// scale 0.417 and m_PosX 100, so the rectangle is 200 wide.
				m_ScaleX = Math.abs(x1 - x2)/getWidth();
				float y1 = event.getY(0);
				float y2 = event.getY(1);
				m_ScaleY = Math.abs(y1 - y2)/getHeight();
				m_PosX = Math.min(x1,x2);
				m_PosY = Math.min(y1,y2);
				m_LastX = 0;
				m_LastY = 0;
				// Blocks one-finger dragging until the next ACTION_DOWN. Otherwise the first move
				// after lifting a finger would add its full x and y to the position, because the
				// last point was reset to 0.
				m_LastMultitouch = true;
			}
			else
			{
				if (event.getPointerCount() == 1)
				{
					if (event.getAction() == MotionEvent.ACTION_UP)
					{
						m_LastMultitouch = false;
					}
					else if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						m_LastMultitouch = false;
						m_LastX = event.getX();
						m_LastY = event.getY();						
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE)
					{
						if (m_LastMultitouch == false)
						{
							m_PosX = m_PosX + event.getX() - m_LastX;
							m_PosY = m_PosY + event.getY() - m_LastY;
							m_LastX = event.getX();
							m_LastY = event.getY();
						}
					}
				}
				else
				{
					m_LastX = 0;
					m_LastY = 0;
				}
			}	
			postInvalidate() ;
			consumed = true;
		}
		return consumed;
		
	}
	
}
