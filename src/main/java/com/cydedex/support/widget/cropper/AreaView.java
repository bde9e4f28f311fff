/*
 * Image view that overlays a quadrilateral of four nodes, each stored as a fraction from 0 to 1 of
 * the view's width and height. onDraw joins the nodes with edge lines, and when the view is
 * selected it also fills the shape and dots each corner. A touch down within EFFECTIVE_TOUCH_AREA
 * pixels of a node grabs that node. Each move shifts the node by the finger delta, converted to
 * fractions and clamped to [0,1]. Lifting the finger reports the up position, with the styled
 * position value, to PosListener, and CropTouchStatus is told of each touch down and up.
 */
package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.cydedex.R;
import app.util2.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;

public class AreaView extends AppCompatImageView {

    /**
     * 前点击处于开始上下左右移动的状态
     */
    private CropTouchStatus mTouchStatus;
    /**
     * 区域上的点
     */
    private List<Node> mNodes;
    /**
     * 画实心点的Paint
     */
    private Paint mPaint;

    /**
     * 区域的Path
     */
    private Path mPath;
    /**
     * 画区域Path的Paint(透明)
     */
    private Paint mPathPaint;


    /**
     * 当前触摸是否选中了某个点
     */
    private boolean mIsTouchable = false;
    /**
     * 有效触摸范围
     */
    private int EFFECTIVE_TOUCH_AREA;
    /**
     * 画边线的Paint
     */
    private Paint mPaintEdgeLine;
    /**
     * 裁剪区域是否充满全屏
     */
    private boolean isFullScreen = true;

    // 用户当前触摸的区域(点)--0左上,1左下,2右下,3右上
    private int mTouchNode;
    /**
     * 最小滑动距离
     */
    private int mTouchSlop;
    /**
     * Set on each move while a node is held: true when the step exceeds mTouchSlop on either axis.
     * It is cleared on up or cancel.
     */
    private boolean mIsDragging;
    /**
     * When true, onDraw also draws the filled quad and the corner dots.
     */
    boolean isSelect = false;
    boolean isDelete = false;

    /**
     * Last touch position in view pixels. Each move measures its delta from here and then stores
     * the new position, so the node follows the finger in small steps.
     */
    float mLastX = 0;
    float mLastY = 0;

    public AreaView(Context context) {
        this(context,null);
    }

    public AreaView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so init runs once for each instance.
     */
    public AreaView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Receives the ACTION_UP coordinates in view pixels, together with this view's position value.
     */
    public interface PosListener {
        public void onRecv(int position, float x, float y);
    }

    PosListener listener;

    public void setPosListener(PosListener listener) {
        this.listener = listener;
    }

    /**
     * Read from the AreaView_position styled attribute, default 0, and passed back unchanged in
     * onRecv.
     */
    private int position;

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AreaView);
        position = typedArray.getInteger(R.styleable.AreaView_position, 0);
        typedArray.recycle();

        initPainters();
        initDefaultNodes();
        mPath = new Path();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Grab radius in pixels around each node, compared in chekcTouchable.
        EFFECTIVE_TOUCH_AREA = getResources().getDimensionPixelOffset(R.dimen.x24);
    }

    /**
     * 初始化默认的裁剪区域
     */
    private void initDefaultNodes() {
        // Order is top-left, bottom-left, bottom-right, top-right, matching the indexes in
        // mTouchNode. On a 400x800 view node 0 sits at (100, 200).
        mNodes = new ArrayList<>(4);
        mNodes.add(new Node(0.25f, 0.25f));
        mNodes.add(new Node(0.25f, 0.75f));
        mNodes.add(new Node(0.75f, 0.75f));
        mNodes.add(new Node(0.75f, 0.25f));
    }

    private void initPainters() {
        int color = getResources().getColor(R.color.color_accent);
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);
        mPaintEdgeLine = new Paint();
        mPaintEdgeLine.setColor(getResources().getColor(R.color.color_accent));
        mPaintEdgeLine.setAntiAlias(true);
        mPaintEdgeLine.setStrokeWidth(getResources().getDimension(R.dimen.x2));
        mPathPaint = new Paint();
        mPathPaint.setColor(getResources().getColor(R.color.transparent));
        // Alpha 0 makes the path drawn in drawSelectedArea invisible.
        mPathPaint.setAlpha(0);
        mPathPaint.setAntiAlias(true);
    }

    public void setTouchStatus(CropTouchStatus mTouchStatus) {
        this.mTouchStatus = mTouchStatus;
    }

    /**
     * 将点的坐标限制在[0,1]范围内
     */
    private void checkNode(Node n) {
        // Clamping keeps a node inside the view, e.g. a drag to x = -0.05 stores 0.
        if (n.x < 0) {
            n.x = 0;
        }
        if (n.x > 1) {
            n.x = 1;
        }
        if (n.y < 0) {
            n.y = 0;
        }
        if (n.y > 1) {
            n.y = 1;
        }
    }

    /**
     * Compares squared distances, which avoids a square root. With radius 24, a node at (100, 200)
     * and a touch at (110, 215): 100 + 225 = 325 < 576, so it is a hit. When nodes overlap the
     * lowest index wins, and mTouchNode is set as a side effect.
     */
    private boolean chekcTouchable(float x,float y) {
        final int w = getWidth();
        final int h = getHeight();
        for (int i = 0; i < mNodes.size(); i++) {
            Node n = mNodes.get(i);
            if ((n.x * w - x) * (n.x * w - x) + (n.y * h - y) * (n.y * h - y)
                    < EFFECTIVE_TOUCH_AREA * EFFECTIVE_TOUCH_AREA) {
                mTouchNode = i;
                return true;
            }
        }
        return false;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    /**
     * 非全屏时按图片比例测量
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In full screen the layout's measure specs apply; otherwise the size comes from
        // getPicSize.
        if (isFullScreen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int[] size = getPicSize();
            setMeasuredDimension(size[0], size[1]);
        }
    }

    /**
     * Get the picture size
     *
     * @return width at [0] height at [1]
     */
    public int[] getPicSize() {
        // Before layout these sizes are 0.
        if (isFullScreen) {
            return new int[] {
                    getWidth(), getHeight()
            };
        } else {
            final int[] result = new int[2];
            result[0] = DisplayUtil.getScreenWidth(getContext());
            final Drawable drawable = getDrawable();
            // Keeps the drawable's aspect ratio at screen width, e.g. a 1000x500 drawable on a
            // 1080-pixel screen gives 540. A drawable must be set.
            result[1] = (int) ((float) drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth() * result[0]);
            return result;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // drawNodeLines rebuilds mPath, and drawSelectedArea then adds to that same path, so this
        // order is required.
        drawNodeLines(canvas);
        drawSelectedArea(canvas);
        if (isSelect) {
            drawBlock(canvas);
            drawCircles(canvas);
        }
    }

    /**
     * 画点之间的连线
     */
    private void drawNodeLines(Canvas canvas) {
        final int h = getHeight();
        final int w = getWidth();
        for (int i = 0; i < mNodes.size(); i++) {
            final Node n = mNodes.get(i);
            if (i == 0) {
                // The path is reset at the first node so it does not keep growing across frames.
                mPath.reset();
                mPath.moveTo(n.x * w, n.y * h);
            }
            // The last node links back to node 0, closing the quad.
            if (i == mNodes.size() - 1) {
                Node nextNodeTmp = mNodes.get(0);
                canvas.drawLine(n.x * w, n.y * h, nextNodeTmp.x * w,
                        nextNodeTmp.y * h, mPaintEdgeLine);
                mPath.lineTo(nextNodeTmp.x * w, nextNodeTmp.y * h);
                mPath.close();
                continue;
            }
            final Node nextNode = mNodes.get(i + 1);
            canvas.drawLine(n.x * w, n.y * h, nextNode.x * w, nextNode.y * h, mPaintEdgeLine);
            mPath.lineTo(nextNode.x * w, nextNode.y * h);
        }
    }


    private void drawSelectedArea(Canvas canvas) {
        // Adds the whole view rectangle to the quad path; with mPathPaint at alpha 0 this draws
        // nothing visible.
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);
        canvas.drawPath(mPath, mPathPaint);
    }

    /**
     * 画一个四边形(选中状态下)
     */
    private void drawBlock(Canvas canvas) {
        Paint mPaint;
        mPaint = new Paint();
        // Fill colour for the selected quad.
        mPaint.setColor(0x88888888);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setAntiAlias(true);
        Path p;
        p = new Path();
        int h = getHeight();
        int w = getWidth();
        // Reads indexes 0 to 3 directly, so a selected view needs at least four nodes.
        p.moveTo(mNodes.get(0).x * w, mNodes.get(0).y * h);
        p.lineTo(mNodes.get(1).x * w, mNodes.get(1).y * h);
        p.lineTo(mNodes.get(2).x * w, mNodes.get(2).y * h);
        p.lineTo(mNodes.get(3).x * w, mNodes.get(3).y * h);
        p.close();
        canvas.drawPath(p, mPaint);
    }

    /**
     * 画四边形的4个顶点(选中状态下)
     */
    private void drawCircles(Canvas canvas) {
        final int h = getHeight();
        final int w = getWidth();
        for (int i = 0; i < mNodes.size(); i++) {
            final Node n = mNodes.get(i);
            // The dot radius is a fixed 16 pixels and is not scaled by screen density.
            canvas.drawCircle(n.x * w, n.y * h, 16, mPaint);
        }
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }

    /**
     * Replaces the contents in place. The list then holds the caller's Node objects, so later
     * drags change those objects.
     */
    public void updateDatas(List<Node> nodes) {
        if (mNodes == null) {
            mNodes = new ArrayList<>();
        } else {
            mNodes.clear();
        }
        mNodes.addAll(nodes);
        invalidate();
    }

    public List<Node> getNodes() {
        // Returns the live list, and drags change its nodes.
        return mNodes;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops the parent from taking over the gesture; this is released again on up or cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        // 抬起时回调触摸位置
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onRecv(position, event.getX(), event.getY());
        }
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mTouchStatus != null) {
                    mTouchStatus.onTouchDown();
                }
                // Only a touch near a node starts a drag; otherwise moves are ignored until the
                // next down.
                mIsTouchable = chekcTouchable(x, y);
                if (mIsTouchable) {
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                final float dx = x - mLastX;
                final float dy = y - mLastY;
                if (mIsTouchable) {
                    if ((abs(dx) > mTouchSlop) || (abs(dy) > mTouchSlop)) {
                        mIsDragging = true;
                    } else {
                        mIsDragging = false;
                    }
                    final Node n = mNodes.get(mTouchNode);

                    // Pixel delta becomes a fraction of the view size, e.g. dx 20 on a
                    // 400-pixel-wide view adds 0.05.
                    n.x += dx / getWidth();
                    n.y += dy / getHeight();

                    checkNode(n);
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mTouchStatus != null) {
                    mTouchStatus.onTouchUp();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                mIsDragging = false;
                mIsTouchable = false;
                break;
        }
        // Consuming every event keeps the move and up events coming to this view.
        return true;
    }
}
