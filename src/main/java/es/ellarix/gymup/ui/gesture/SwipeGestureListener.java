package es.ellarix.gymup.ui.gesture;

import android.content.Context;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a touch or drag gesture into a click, a left or right swipe, and calls the matching
 * overridable method. Thresholds are in pixels, scaled from dp by screen density.
 */
public class SwipeGestureListener implements View.OnTouchListener, View.OnDragListener {

    private Context context;

    private int CLICK_THRESOLD = 0;
    private int SWIPE_DISTANCE = 0;
    private int SWIPE_THRESOLD;

    private static final long CLICK_DURATION = 200;

    private float startX;
    private float startY;
    private float endX;
    private float endY;

    private long startTime;
    private long endTime;

    /**
     * Overrides the density-based default from the constructor. The value is in pixels, not dp.
     */
    public void setSwipeDistance (int value){
        SWIPE_DISTANCE = value;
    }

    public void setSwipeThresold (int value) {
        SWIPE_THRESOLD = value;
    }

    /**
     * With density 2.0 this gives a 40 px minimum horizontal swipe, a 20 px click tolerance and
     * 120 px of allowed vertical drift.
     */
    public SwipeGestureListener(Context context) {
        this.context = context;
        float density = context.getResources().getDisplayMetrics().density;
        SWIPE_DISTANCE = (int) (density * 20);
        CLICK_THRESOLD = (int) (density * 10);
        SWIPE_THRESOLD = (int) (density * 60);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        /*NOS ENCARGAMOS DE LOS EVENTOS MOTION*/
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                /* GUARDAMOS EL PUNTO Y EL TIEMPO CUANDO SE INICIA LA INTERACCION */

                /* Este va a ser punto donde se se guarde el valor de acuerdo al
                 * evento que sea.*/
                startX = motionEvent.getX();
                startY = motionEvent.getY();

                startTime = System.currentTimeMillis();
                // Returning true on ACTION_DOWN is what lets this view receive the rest of the
                // gesture.
                return true;

            case MotionEvent.ACTION_CANCEL:
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_BUTTON_RELEASE:
                endX = motionEvent.getX();
                endY = motionEvent.getY();
                endTime = System.currentTimeMillis();

                /* COMPROBAMOS SI FUE UN TOQUE */
                if (Math.abs(startX - endX) < CLICK_THRESOLD && Math.abs(startY - endY) < CLICK_THRESOLD && (endTime - startTime) < CLICK_DURATION) {
                    onClick();

                    /* EN OTRO CASO COMPROBAMOS SI FUE UN SWIPE IZQUIERDO */
                }
                else if (startX > endX && startX - endX > SWIPE_DISTANCE && Math.abs(startY - endY) < SWIPE_THRESOLD) {
                    onSwipeLeft();

                    /* POR ULTIMO COMPROBAMOS SI FUE UN SWIPE DERECHO */
                }
                else if (endX > startX && endX - startX > SWIPE_DISTANCE && Math.abs(startY - endY) < SWIPE_THRESOLD) {
                    onSwipeRight();

                }

                return true;

            // Restarts the gesture from this point, so the later release is measured from here.
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_POINTER_DOWN:
                startX = motionEvent.getX();
                startY = motionEvent.getY();

                startTime = System.currentTimeMillis();
                return true;
        }
        return false;
    }

    /* LOS METODOS ON SWIPE SE USAN AL SER SOBREESCRITOS POR ACTIVIDADES U OTROS ELEMENTOS COMO FRAGMENTS */
    public void onSwipeTop() {

    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeBottom() {
    }

    public void onClick() {
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {

        switch (event.getAction()) {
            // Returning true on ACTION_DRAG_STARTED keeps drag events coming to this view.
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_ENTERED:
                /* GUARDAMOS EL PUNTO Y EL TIEMPO CUANDO SE INICIA LA INTERACCION */

                /* Este va a ser punto donde se se guarde el valor de acuerdo al
                 * evento que sea.*/
                startX = event.getX();
                startY = event.getY();
                endX = startX;
                endY = startY;

                startTime = System.currentTimeMillis();
                return true;

            case DragEvent.ACTION_DRAG_LOCATION:
                return false;

            case DragEvent.ACTION_DROP:
            case DragEvent.ACTION_DRAG_EXITED:

            case DragEvent.ACTION_DRAG_ENDED:
                /* SE COMPARA CON EL PUNTO FINAL DEL ARRASTRE */
                if (event.getAction() == DragEvent.ACTION_DROP) {
                    endX = event.getX();
                    endY = event.getY();
                }
                if (startX > endX && startX - endX > SWIPE_DISTANCE && Math.abs(startY - endY) < SWIPE_THRESOLD) {
                    onSwipeLeft();

                    /* POR ULTIMO COMPROBAMOS SI FUE UN SWIPE DERECHO */
                } else if (endX > startX && endX - startX > SWIPE_DISTANCE && Math.abs(startY - endY) < SWIPE_THRESOLD) {
                    onSwipeRight();

                }

                return true;
        }
        return false;
    }
}
