/*
 * Draws a line chart of gas readings over a white gradient fill, with a dashed line marking the
 * normal band and a solid baseline. Setup comes in stages: the constructor prepares the paints and
 * posts a runnable that, once the view is laid out, reads its size and fixes the point spacing,
 * the baseline and the dashed line. Callers must set the x count before that runnable runs, and
 * the gas type and thresholds before setGas. setGas stores the list and requests a redraw. onDraw
 * places list index 0 at the right edge and steps leftward, mapping each value to a y through
 * getGasY.
 */
package com.zenlavex.kepler.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.zenlavex.kepler.bo.SimpleGas;
import com.zenlavex.lib.kepler.constant.Conf;
import com.zenlavex.lib.kepler.constant.GasType;
import com.zenlavex.lib.kepler.util.LibLog;

import java.util.List;

/**
 * @Description 统计图表.支持支持的属性:
 * setXCount(int)设置x上点的数量
 * setLevel(int,int,int)设置异常,危险及最大阀值.
 * setGasType(int)设置气体类型,在初始化后必须要调用此方法及setLevel(int,int,int)才可以调用setGas(List<SimpleGas>)
 * 否则报错
 * setGas(List<SimpleGas>)设置集合污染值
 */
public class GraphView extends View {
    /**
     * Sentinel for settings not yet given; the field defaults and the checks in setGas compare
     * against it.
     */
    public static final int INVAIN_VALUE = -2;
    private static final String TAG = GraphView.class.getSimpleName();
    private static final int RADIUS = 6;
    private static final int PADDING_LEFT_RIGHT = 10;
    private int mHeight;// 布局高度
    private int mWidth;// 布局宽度
    /**
     * Baseline y in pixels, placed RADIUS plus mPaintWidth above the bottom edge.
     */
    private int xHeight;// x轴的高度
    private int mDX;// x轴上两个点的间隔
    private List<SimpleGas> mSimpleGases;// 气体数据
    /**
     * 89/149 of the view height; getGasY lifts a value equal to the abnormal threshold this far
     * above the baseline.
     */
    private int mNormalHeight;// 正常数值的高度距离x轴
    private Paint mCirclePaint = new Paint();
    private Paint mLinePaint = new Paint();
    private Paint mImaginaryLinePaint = new Paint();
    private Paint mBottomLinePaint = new Paint();
    private Paint mShaperPaint = new Paint();
    private Paint mMiddleImaginaryLinePaint = new Paint();
    private Path mMiddleImaginaryLinePath = new Path();// 虚线
    private Path mGasPath = new Path();// 气体区域的形状
    private int mAbnormal = INVAIN_VALUE;// 异常阀值
    private int mDanger = INVAIN_VALUE;// 危险阀值
    private int mMaxGas;// 最大污染值
    private int mXCount = INVAIN_VALUE;
    private float mPaintWidth = 3.0f;
    private int mGasType = INVAIN_VALUE;

    public GraphView(Context context) {
        super(context);
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * 给统计图表设置污染值
     *
     * @param simpleGases 污染值集合
     */
    public void setGas(List<SimpleGas> simpleGases) {
        // getGasY divides by mAbnormal and mMaxGas, so the thresholds and the type must be set
        // before any data.
        if (mAbnormal == INVAIN_VALUE || mDanger == INVAIN_VALUE || mMaxGas == INVAIN_VALUE) {
            throw new RuntimeException("没有设置异常或危险阀值或最大值");
        } else if (mGasType == INVAIN_VALUE) {
            throw new RuntimeException("没有设置气体类型");
        }
        mSimpleGases = simpleGases;
        if (mGasType == GasType.GAS) {
            LibLog.d(TAG, "setGas(" + mGasType + ")-simpleGases:" + simpleGases);
        }
        // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
        postInvalidate();
    }

    /**
     * 设置异常及危险阀值
     *
     * @param abnormal 异常阀值
     * @param danger   危险阀值
     * @param maxGas   气体的最大值
     */
    public GraphView setLevel(int abnormal, int danger, int maxGas) {
        // Stored as given with no checks and no redraw; they take effect on the next draw, such as
        // the one setGas requests.
        this.mAbnormal = abnormal;
        this.mDanger = danger;
        this.mMaxGas = maxGas;
        return this;
    }

    /**
     * 设置气体类型
     *
     * @param gasType
     */
    public GraphView setGasType(int gasType) {
        this.mGasType = gasType;
        return this;
    }

    /**
     * 设置x轴上点的数量.x轴总大小-起始x距离/x轴上点的数量=点与点之间的间隔
     */
    public GraphView setXCount(int xCount) {
        this.mXCount = xCount;
        return this;
    }

    private void init(Context context) {
        mLinePaint.reset();
        mLinePaint.setStyle(Paint.Style.FILL);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(4);
        mLinePaint.setTextAlign(Paint.Align.CENTER);

        mShaperPaint.reset();
        mShaperPaint.setStyle(Paint.Style.FILL);
        mShaperPaint.setAntiAlias(true);

        mCirclePaint.reset();
        mCirclePaint.setColor(Color.WHITE);
        mCirclePaint.setStyle(Paint.Style.FILL);
        mCirclePaint.setAntiAlias(true);
        mCirclePaint.setStrokeWidth(mPaintWidth);
        mCirclePaint.setTextAlign(Paint.Align.CENTER);

        mImaginaryLinePaint.reset();
        mImaginaryLinePaint.setStyle(Paint.Style.STROKE);
        mImaginaryLinePaint.setColor(Color.WHITE);
        mImaginaryLinePaint.setStrokeWidth(3);
        mImaginaryLinePaint.setTextAlign(Paint.Align.CENTER);

        mBottomLinePaint.reset();
        mBottomLinePaint.setStyle(Paint.Style.FILL);
        mBottomLinePaint.setAntiAlias(true);
        mBottomLinePaint.setColor(Color.WHITE);
        mBottomLinePaint.setStrokeWidth(2);

        mMiddleImaginaryLinePaint.reset();
        mMiddleImaginaryLinePaint.setStyle(Paint.Style.STROKE);
        mMiddleImaginaryLinePaint.setAntiAlias(true);
        mMiddleImaginaryLinePaint.setColor(Color.WHITE);
        mMiddleImaginaryLinePaint.setStrokeWidth(2);
        // Dashes 20 px long with 20 px gaps, with the pattern starting 5 px in.
        PathEffect effects = new DashPathEffect(new float[]{20, 20}, 5);
        mMiddleImaginaryLinePaint.setPathEffect(effects);
        // Alpha 144 of 255 leaves the dashed line a little over half opaque.
        mMiddleImaginaryLinePaint.setAlpha(144);
        mMiddleImaginaryLinePath.reset();

        mGasPath.reset();
        initValue();
    }

    private void initValue() {
        post(new Runnable() {
            @Override
            public void run() {
                mHeight = getHeight();
                mWidth = getWidth();
                // Example: width 1000 and mXCount 24 give mDX (1000-20)/24=40; height 149 gives
                // mNormalHeight 89 and xHeight 149-6-3=140.
                mDX = (mWidth - PADDING_LEFT_RIGHT * 2) / mXCount;
                mNormalHeight = mHeight * 89 / 149;
                // The dashed line sits at mHeight - mNormalHeight, which is y 60 for a height of
                // 149.
                mMiddleImaginaryLinePath.moveTo(PADDING_LEFT_RIGHT, mHeight - mNormalHeight);
                mMiddleImaginaryLinePath.lineTo(mWidth - PADDING_LEFT_RIGHT, mHeight - mNormalHeight);
                xHeight = (int) (mHeight - RADIUS - mPaintWidth);
                // A vertical gradient over the full height, with white fading from alpha 155
                // through 80 to 30; null positions spread the three colors evenly.
                Shader shader = new LinearGradient(0, 0, 0, mHeight, new int[]{Color.argb(155, 255, 255, 255), Color.argb(80, 255, 255, 255),
                        Color.argb(30, 255, 255, 255)}, null, Shader.TileMode.CLAMP);
                mShaperPaint.setShader(shader);
                invalidate();
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Size stays zero until the posted runnable has run, so early draws only log.
        if (mWidth > 0 && mHeight > 0) {
            // Lines, fill and points go first so that the dashed line and the baseline are painted
            // on top.
            doDrawRightToLeft(canvas);
            canvas.drawPath(mMiddleImaginaryLinePath, mMiddleImaginaryLinePaint);
            canvas.drawLine(0, xHeight, mWidth, xHeight, mBottomLinePaint);
        } else {
            LibLog.e(TAG, "onDraw()-mWidth:" + mWidth + ",xHeight:" + xHeight);
        }
    }

    /**
     * 从右往左的绘制
     */
    private void doDrawRightToLeft(Canvas canvas) {
        LibLog.d(TAG, "doDrawRightToLeft()-mSimpleGases:" + mSimpleGases);
        if (mSimpleGases != null) {
            mGasPath.reset();
            float xStart = 0;
            int xCount = mXCount;
            int simpleGasesSize = mSimpleGases.size();
            for (int i = 0; i < simpleGasesSize; i++) {
                SimpleGas simpleGas = mSimpleGases.get(i);
                int gas = simpleGas.getGas();
                // Index 0 sits at the right edge: with mXCount 24 and mDX 40, i=0 gives x 970, i=1
                // gives 930, and i=23 gives 50.
                int currentX = (xCount - i) * mDX + PADDING_LEFT_RIGHT;
                int currentY = getGasY(gas);
                // Each segment joins this point to the next one to its left, so the last item
                // draws no segment.
                if (i < simpleGasesSize - 1) {
                    SimpleGas gasNext = mSimpleGases.get(i + 1);
                    int nextGas = gasNext.getGas();
                    int nextX = (xCount - (i + 1)) * mDX + PADDING_LEFT_RIGHT;
                    int nextY = getGasY(nextGas);
                    canvas.drawLine(currentX, currentY, nextX, nextY, mLinePaint);
                }
                // The fill path starts on the baseline under the first point, runs through each
                // point, then drops to the baseline under the last one and closes.
                if (i == 0) {
                    mGasPath.moveTo(currentX, xHeight);
                    xStart = currentX;
                }
                mGasPath.lineTo(currentX, currentY);
                if (i == simpleGasesSize - 1) {
                    mGasPath.lineTo(currentX, xHeight);
                    mGasPath.lineTo(xStart, xHeight);
                    mGasPath.close();
                    // The fill is drawn in the last iteration, so it covers the lines and circles
                    // already drawn for earlier points; only the last circle lies on top of it.
                    canvas.drawPath(mGasPath, mShaperPaint);// 绘制气体区域
                }
                canvas.drawCircle(currentX, currentY, RADIUS, mCirclePaint);
            }
        }
    }

    /**
     * 根据气体污染的值对应获取y的坐标.
     * <p>
     * 不超过异常阀值的值在xHeight到mNormalHeight之间按异常阀值的比例计算,
     * 其余的值按最大值的比例计算.
     *
     * @param gas 污染值
     * @return {@link Conf#EMPTY_GAS}则为x轴的高度
     */
    private int getGasY(int gas) {
        // EMPTY_GAS keeps the point on the baseline.
        int y = xHeight;
        int normalHeight = mNormalHeight;
        if (gas != Conf.EMPTY_GAS) {
            if (gas <= mAbnormal) {
                // Example with xHeight 140, mNormalHeight 89 and mAbnormal 100: gas 50 gives
                // 140-89*50/100=96.
                y = xHeight - normalHeight * gas / mAbnormal;
            } else {
                // Above the threshold, the value is scaled against mMaxGas over the height left
                // above the normal band and then raised by mNormalHeight: with mMaxGas 1000, gas
                // 500 gives 140-51*500/1000-89=26.
                y = xHeight - (xHeight - normalHeight) * gas / mMaxGas - normalHeight;
            }
        }
        return y;
    }

}
