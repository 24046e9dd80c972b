/*
 * Stand-in for the map library's GoogleMap, the renderer that needs Google Play services on a
 * device. It keeps a camera over a Web-Mercator projection of its view, the markers, polygons and
 * tile overlays, draws them, and turns touches on its view into the map's listeners' calls.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleMap {
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnPolygonClickListener { void onPolygonClick(Polygon polygon); }
    public interface OnMapClickListener { void onMapClick(LatLng latLng); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng latLng); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnInfoWindowCloseListener { void onInfoWindowClose(Marker marker); }
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    private static final float MIN_ZOOM = 2, MAX_ZOOM = 21;
    private static final int DEFAULT_ICON = 40;
    private static final ExecutorService TILE_LOADER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "map-tiles");
        t.setDaemon(true);
        return t;
    });

    final MapView view;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> overlays = new ArrayList<>();
    private final Map<String, Bitmap> tiles = Collections.synchronizedMap(new HashMap<>());
    private Marker infoMarker;
    private View infoView;
    private OnMarkerClickListener markerClick;
    private OnPolygonClickListener polygonClick;
    private OnMapClickListener mapClick;
    private OnMapLongClickListener mapLongClick;
    private OnCameraMoveListener cameraMove;
    private OnInfoWindowClickListener infoWindowClick;
    private OnInfoWindowCloseListener infoWindowClose;
    private InfoWindowAdapter adapter;

    GoogleMap(Context context) {
        view = new MapView(context);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public Projection getProjection() {
        int w = view.getWidth(), h = view.getHeight();
        if (w == 0 || h == 0) { // not laid out yet: the screen's size
            w = view.getResources().getDisplayMetrics().widthPixels;
            h = view.getResources().getDisplayMetrics().heightPixels;
        }
        return new Projection(target, zoom, w, h);
    }

    /** The stand-in draws no location dot, so there is nothing to switch. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(this, options);
        polygons.add(polygon);
        redraw();
        return polygon;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        overlays.add(overlay);
        loadTiles();
        return overlay;
    }

    /**
     * Before the view is laid out, a bounds update is fitted to the screen's size, which
     * getProjection falls back to. The library throws instead for a map of size 0.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            Projection projection = getProjection();
            LatLngBounds b = update.bounds;
            double west = Projection.worldX(b.southwest.longitude), east = Projection.worldX(b.northeast.longitude);
            double north = Projection.worldY(b.northeast.latitude), south = Projection.worldY(b.southwest.latitude);
            double fit = Math.min((projection.width - 2.0 * update.padding) / Math.max(east - west, 1e-9),
                    (projection.height - 2.0 * update.padding) / Math.max(south - north, 1e-9));
            zoom = (float) (Math.log(fit) / Math.log(2));
            target = Projection.fromWorld((west + east) / 2, (north + south) / 2);
        }
        if (update.target != null) target = update.target;
        if (update.zoom != null) zoom = update.zoom;
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        cameraChanged();
    }

    /** Applied at once: the stand-in has no animation. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void cameraChanged() {
        placeInfoWindow();
        loadTiles();
        redraw();
        if (cameraMove != null) cameraMove.onCameraMove();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClick = listener; }
    public void setOnPolygonClickListener(OnPolygonClickListener listener) { polygonClick = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { mapClick = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { mapLongClick = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMove = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { infoWindowClick = listener; }
    public void setOnInfoWindowCloseListener(OnInfoWindowCloseListener listener) { infoWindowClose = listener; }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { this.adapter = adapter; }

    /** Asks the adapter for the window, else for its contents in a plain frame, and shows it over the map. */
    public void showInfoWindow(Marker marker) {
        // With no adapter, nothing is shown here. The library would show its default window with
        // the marker's title and snippet.
        if (adapter == null) return;
        View window = adapter.getInfoWindow(marker);
        if (window == null) window = adapter.getInfoContents(marker);
        if (window == null) return;
        if (infoMarker != null) hideInfoWindow(infoMarker);
        // The window is a live view placed over the map, so clicks inside it reach its own
        // children. The library draws the window as an image, and only the whole window takes a
        // click.
        FrameLayout frame = new FrameLayout(view.getContext());
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(window);
        frame.setOnClickListener(v -> {
            if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker);
        });
        infoMarker = marker;
        infoView = frame;
        view.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    public void hideInfoWindow(Marker marker) {
        if (marker != infoMarker || infoMarker == null) return;
        view.removeView(infoView);
        infoMarker = null;
        infoView = null;
        if (infoWindowClose != null) infoWindowClose.onInfoWindowClose(marker);
    }

    public void remove(Object item) {
        if (item instanceof Marker) hideInfoWindow((Marker) item);
        markers.remove(item);
        polygons.remove(item);
        redraw();
    }

    public void redraw() {
        view.postInvalidate();
    }

    private void placeInfoWindow() {
        if (infoView == null) return;
        PointF p = getProjection().toScreen(infoMarker.getPosition());
        int width = view.getWidth();
        infoView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
        infoView.setTranslationX(Math.max(0, Math.min(p.x - infoView.getMeasuredWidth() / 2f, width - infoView.getMeasuredWidth())));
        infoView.setTranslationY(p.y - iconBox(infoMarker, p).height() - infoView.getMeasuredHeight());
    }

    private Bitmap icon(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        return icon == null ? null : icon.toBitmap(view.getResources());
    }

    /** The icon stands on the marker's point, centred. */
    private RectF iconBox(Marker marker, PointF p) {
        Bitmap icon = icon(marker);
        int w = icon != null ? icon.getWidth() : DEFAULT_ICON, h = icon != null ? icon.getHeight() : DEFAULT_ICON;
        return new RectF(p.x - w / 2f, p.y - h, p.x + w / 2f, p.y);
    }

    private List<Marker> visibleMarkers() {
        List<Marker> shown = new ArrayList<>();
        for (Marker m : markers) if (m.isVisible()) shown.add(m);
        shown.sort(Comparator.comparing(Marker::getZIndex).reversed());
        return shown;
    }

    private void tap(float x, float y) {
        Projection projection = getProjection();
        for (Marker m : visibleMarkers()) {
            if (iconBox(m, projection.toScreen(m.getPosition())).contains(x, y)) {
                // When no listener is set, or it returns false, this only opens the info window.
                // The library would also move the camera to the marker.
                if (markerClick == null || !markerClick.onMarkerClick(m)) m.showInfoWindow();
                return;
            }
        }
        LatLng point = projection.fromScreenLocation(new Point(Math.round(x), Math.round(y)));
        List<Polygon> shown = new ArrayList<>(polygons);
        shown.sort(Comparator.comparing(Polygon::getZIndex).reversed());
        for (Polygon polygon : shown) {
            if (polygon.isVisible() && polygon.isClickable() && polygon.contains(point)) {
                if (polygonClick != null) polygonClick.onPolygonClick(polygon);
                return;
            }
        }
        if (infoMarker != null) hideInfoWindow(infoMarker);
        if (mapClick != null) mapClick.onMapClick(point);
    }

    /** Asks each overlay's provider, off the main thread, for the tiles that cover the view. */
    private void loadTiles() {
        Projection projection = getProjection();
        int z = (int) Math.floor(zoom), n = 1 << z;
        Point nw = world(projection.fromScreenLocation(new Point(0, 0)), n);
        Point se = world(projection.fromScreenLocation(new Point(projection.width, projection.height)), n);
        for (int i = 0; i < overlays.size(); i++) {
            TileOverlay overlay = overlays.get(i);
            if (overlay.provider == null) continue;
            for (int x = nw.x; x <= se.x; x++) {
                for (int y = Math.max(0, nw.y); y <= Math.min(n - 1, se.y); y++) {
                    String key = i + "/" + z + "/" + x + "/" + y;
                    if (tiles.containsKey(key)) continue;
                    tiles.put(key, null);
                    int tx = ((x % n) + n) % n, ty = y;
                    TILE_LOADER.execute(() -> {
                        Tile tile = overlay.provider.getTile(tx, ty, z);
                        if (tile != null && tile.data != null && tile.data.length > 0) {
                            tiles.put(key, BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length));
                            redraw();
                        }
                    });
                }
            }
        }
    }

    private static Point world(LatLng latLng, int n) {
        return new Point((int) Math.floor(Projection.worldX(latLng.longitude) * n / 256),
                (int) Math.floor(Projection.worldY(latLng.latitude) * n / 256));
    }

    /** The map's view: draws the tiles, polygons and markers, and takes the gestures. */
    final class MapView extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final GestureDetector gestures;

        MapView(Context context) {
            super(context);
            setWillNotDraw(false);
            setBackgroundColor(0xFFAAD3DF);
            // Only single and double taps, long presses and one-finger drags are handled. There is
            // no pinch zoom, rotation or tilt as in the library.
            gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    moveCamera(CameraUpdateFactory.zoomTo(zoom + 1));
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    if (mapLongClick != null) {
                        mapLongClick.onMapLongClick(getProjection().fromScreenLocation(new Point(Math.round(e.getX()), Math.round(e.getY()))));
                    }
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                    moveCamera(CameraUpdateFactory.newLatLng(getProjection().fromScreenLocation(
                            new Point(Math.round(getWidth() / 2f + dx), Math.round(getHeight() / 2f + dy)))));
                    return true;
                }
            }, new Handler(Looper.getMainLooper()));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestures.onTouchEvent(event);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            placeInfoWindow();
            loadTiles();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Projection projection = getProjection();
            int z = (int) Math.floor(zoom);
            float size = (float) (256 * Math.pow(2, zoom - z));
            LatLng origin = Projection.fromWorld(0, 0);
            PointF topLeft = projection.toScreen(origin);
            paint.setStyle(Paint.Style.FILL);
            // Tile overlays are drawn in the order they were added, while the library orders them
            // by z-index.
            for (int i = 0; i < overlays.size(); i++) {
                paint.setAlpha(Math.round(255 * (1 - overlays.get(i).transparency)));
                String prefix = i + "/" + z + "/";
                synchronized (tiles) {
                    for (Map.Entry<String, Bitmap> tile : tiles.entrySet()) {
                        if (tile.getValue() == null || !tile.getKey().startsWith(prefix)) continue;
                        String[] xy = tile.getKey().substring(prefix.length()).split("/");
                        float left = topLeft.x + Integer.parseInt(xy[0]) * size, top = topLeft.y + Integer.parseInt(xy[1]) * size;
                        canvas.drawBitmap(tile.getValue(), null, new RectF(left, top, left + size, top + size), paint);
                    }
                }
            }
            paint.setAlpha(255);
            // Polygons are drawn in the order they were added, whatever their z-index, while the
            // library draws higher z-indexes on top. Only tap() sorts them by z-index.
            for (Polygon polygon : polygons) {
                if (!polygon.isVisible()) continue;
                Path path = new Path();
                for (LatLng latLng : polygon.getPoints()) {
                    PointF p = projection.toScreen(latLng);
                    if (path.isEmpty()) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
                }
                path.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                // The outline is always black, and any stroke colour set on the polygon is not
                // used, while the library draws it in that colour.
                paint.setColor(Color.BLACK);
                paint.setStrokeWidth(polygon.getStrokeWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            List<Marker> shown = visibleMarkers();
            Collections.reverse(shown);
            for (Marker marker : shown) {
                PointF p = projection.toScreen(marker.getPosition());
                Bitmap icon = icon(marker);
                if (icon != null) {
                    canvas.drawBitmap(icon, null, iconBox(marker, p), paint);
                } else {
                    // A marker without an icon is drawn as a red circle, not as the library's
                    // default pin.
                    paint.setColor(Color.RED);
                    canvas.drawCircle(p.x, p.y - DEFAULT_ICON / 2f, DEFAULT_ICON / 2f, paint);
                }
            }
        }
    }
}
