package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import org.oscim.android.canvas.AndroidGraphics;
import org.oscim.android.gl.AndroidGL;
import org.oscim.android.gl.GlConfigChooser;
import org.oscim.android.input.AndroidMotionEvent;
import org.oscim.android.input.GestureHandler;
import org.oscim.backend.AssetAdapter;
import org.oscim.backend.DateTime;
import org.oscim.backend.DateTimeAdapter;
import org.oscim.backend.GLAdapter;
import org.oscim.core.Tile;
import org.oscim.renderer.MapRenderer;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The VTM map as an Android view: the map itself is the public {@link #map} handle, drawn by an
 * OpenGL ES renderer. Where the device offers no GL (the VTM native library can't be loaded, as
 * under Robolectric), the view keeps the map and its layers working without drawing: each
 * requested frame is prepared and finished at once.
 */
public class VtmMapView extends GLSurfaceView {
    public final VtmMapHandle map;
    public View.OnClickListener clickListener;
    public final boolean glAvailable;
    public final GestureDetector gestureDetector;
    public final AndroidMotionEvent motionEvent = new AndroidMotionEvent();

    public VtmMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
        AndroidGraphics.init();
        AssetAdapter.init(new JarFallbackAssets(context));
        DateTimeAdapter.init(new DateTime());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        CanvasScale.apply(metrics);
        map = new VtmMapHandle(this);
        glAvailable = !isInEditMode() && loadNativeLibrary();
        if (glAvailable) {
            GLAdapter.init(new AndroidGL());
            setEGLContextClientVersion(2);
            setEGLConfigChooser(new GlConfigChooser());
            setRenderer(new Renderer(map));
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }
        map.clearMap();
        map.updateMap(false);
        gestureDetector = new GestureDetector(context, new GestureHandler(map));
        gestureDetector.setOnDoubleTapListener(new GestureHandler(map));
    }

    private static boolean loadNativeLibrary() {
        try {
            System.loadLibrary("vtm-jni");
            return true;
        } catch (UnsatisfiedLinkError e) {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motion) {
        if (!isClickable()) {
            return false;
        }
        if (gestureDetector.onTouchEvent(motion)) {
            return true;
        }
        map.input.fire(null, motionEvent.wrap(motion));
        motionEvent.recycle();
        return true;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (!isInEditMode() && width > 0 && height > 0) {
            map.viewport().setViewSize(width, height);
        }
    }

    @Override
    public void onPause() {
        map.pause(true);
        if (glAvailable) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (glAvailable) {
            super.onResume();
        }
        map.pause(false);
    }

    /** The map of this view. */
    public VtmMapHandle map() {
        return map;
    }

    public void onDestroy() {
        map.destroy();
    }

    /**
     * VTM's themes and shaders come from the app's assets; where they are missing there (a build
     * that does not merge the VTM jars' assets, as on a JVM), they are read from the jars.
     */
    static final class JarFallbackAssets extends AssetAdapter {
        private final Context context;

        JarFallbackAssets(Context context) {
            this.context = context;
        }

        @Override
        public InputStream openFileAsStream(String file) {
            try {
                return context.getAssets().open(file);
            } catch (IOException e) {
                return VtmMapView.class.getClassLoader().getResourceAsStream("assets/" + file);
            }
        }
    }

    /** Sets VTM's scale factors and tile size from the screen density, as VTM's own view does. */
    static final class CanvasScale {
        static void apply(DisplayMetrics metrics) {
            org.oscim.backend.CanvasAdapter.dpi = (int) Math.max(metrics.xdpi, metrics.ydpi);
            Tile.SIZE = Tile.calculateTileSize();
        }
    }

    /**
     * The map shown by a VtmMapView: frames are prepared on the UI thread and drawn by the
     * renderer, or finished at once when there is no GL.
     */
    public static class VtmMapHandle extends org.oscim.map.Map {
        public final VtmMapView view;
        private boolean renderRequest;
        private boolean renderWait;
        private boolean pausing;

        private final Runnable redrawCallback = new Runnable() {
            @Override
            public void run() {
                prepareFrame();
                if (view.glAvailable) {
                    view.requestRender();
                } else {
                    doneFrame(false);
                }
            }
        };

        public VtmMapHandle(VtmMapView view) {
            this.view = view;
        }

        @Override
        public int getWidth() {
            return view.getWidth();
        }

        @Override
        public int getHeight() {
            return view.getHeight();
        }

        @Override
        public int getScreenWidth() {
            return view.getResources().getDisplayMetrics().widthPixels;
        }

        @Override
        public int getScreenHeight() {
            return view.getResources().getDisplayMetrics().heightPixels;
        }

        @Override
        public void updateMap() {
            updateMap(true);
        }

        @Override
        public void updateMap(boolean redraw) {
            synchronized (redrawCallback) {
                if (pausing) {
                    return;
                }
                if (!renderRequest) {
                    renderRequest = true;
                    view.post(redrawCallback);
                } else {
                    renderWait = true;
                }
            }
        }

        @Override
        public void render() {
            if (pausing) {
                return;
            }
            updateMap(true);
        }

        @Override
        public void beginFrame() {
        }

        @Override
        public void doneFrame(boolean animate) {
            synchronized (redrawCallback) {
                renderRequest = false;
                if (animate || renderWait) {
                    renderWait = false;
                    updateMap(true);
                }
            }
        }

        @Override
        public boolean post(Runnable runnable) {
            return view.post(runnable);
        }

        @Override
        public boolean postDelayed(Runnable runnable, long delay) {
            return view.postDelayed(runnable, delay);
        }

        public void pause(boolean pause) {
            synchronized (redrawCallback) {
                pausing = pause;
            }
        }
    }

    /** Draws the map with OpenGL ES on the view's GL thread. */
    static final class Renderer extends MapRenderer implements GLSurfaceView.Renderer {
        Renderer(org.oscim.map.Map map) {
            super(map);
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            super.onSurfaceCreated();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            super.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            super.onDrawFrame();
        }
    }
}
