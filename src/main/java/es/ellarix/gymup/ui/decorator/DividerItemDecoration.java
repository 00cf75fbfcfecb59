package es.ellarix.gymup.ui.decorator;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.ellarix.gymup.R;

/**
 * Esta clase dibujará el divisor o separador entre los elementos de la lista,
 * en la parte inferior (lista vertical) o derecha (lista horizontal) de cada elemento.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * These alias the androidx constants, so values from either class are accepted by
     * setOrientation.
     */
    public static final int HORIZONTAL_LIST = androidx.recyclerview.widget.DividerItemDecoration.HORIZONTAL;
    public static final int VERTICAL_LIST = androidx.recyclerview.widget.DividerItemDecoration.VERTICAL;

    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable mDivider;
    private int mOrientation;

    public DividerItemDecoration(Context context, int orientation) {

        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = ResourcesCompat.getDrawable(context.getResources(), R.drawable.divider, null);
        a.recycle();
        setOrientation(orientation);
    }

    public DividerItemDecoration(Context context, int orientation, int drawableId) {

        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = ResourcesCompat.getDrawable(context.getResources(), drawableId, null);
        a.recycle();
        setOrientation(orientation);
    }

    /**
     * Sets the orientation for this divider. This should be called if
     * {@link RecyclerView.LayoutManager LayoutManager} changes orientation.
     *
     * @param orientation {@link #HORIZONTAL_LIST} or {@link #VERTICAL_LIST}
     */
    public void setOrientation(int orientation) {
        // Any other value throws, so mOrientation is always one of the two constants.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    /**
     * onDraw paints beneath the item views, so the divider is visible only in the space reserved
     * by getItemOffsets.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Dibujamos el separador según la orientación de la lista
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    /**
     * Draws a strip under every attached child, the last one included, spanning the list width
     * inside its padding.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {

        // Definimos la posicion izquierda y derecha del separador
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // Obtenemos el número total de elementos de la vista
        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            // Definimos la posicion superior y inferior del separador
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();

            //Dibujamos el separador
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Same as drawVertical, turned sideways: a strip right of each child, spanning the list height
     * inside its padding.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)
                    child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Reserves the divider's intrinsic size after every item. For example, a 2 px tall drawable
     * adds 2 px below each row of a vertical list.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
