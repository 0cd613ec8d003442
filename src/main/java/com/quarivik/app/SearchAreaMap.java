/*
 * Draws OpenStreetMap tiles centred on the current SearchArea, with a circle for its radius and a
 * crosshair marker. The user pans by dragging or tapping and changes zoom by pinching. centerX,
 * centerY and radiusPixels project the area into Web Mercator world pixels at the current zoom,
 * and onDraw shifts the tiles so that point sits mid-view. Missing tiles are fetched on a shared
 * pool through requestTile and readTile, whose disk cache stores expiry in file times. Every pan
 * hands a new SearchArea to the change consumer.
 */
package com.quarivik.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AtomicFile;
import android.util.LruCache;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SearchAreaMap extends View {
private static final long WEEK = 604_800_000L;
/**
 * Shared by every map instance, so at most three tile downloads run at once.
 */
private static final ExecutorService DOWNLOADS = Executors.newFixedThreadPool(3);
/**
 * With no sizeOf override the cache counts entries, so it keeps at most 96 bitmaps keyed
 * "zoom-x-y".
 */
private static final LruCache<String, Bitmap> TILES = new LruCache<>(96);
/**
 * Captures max-age seconds at the header start or after a comma, e.g. "public, max-age=3600" gives
 * 3600.
 */
private static final Pattern MAX_AGE = Pattern.compile("(?:^|,)\\s*max-age=(\\d+)");
/**
 * touching holds back tile requests during a gesture, pinched hands the rest of a two-pointer
 * gesture to the scale detector only, and pendingTiles counts downloads in flight.
 */
private float downX, downY; private boolean dragging; private float lastX, lastY; private int pendingTiles; private boolean pinched; private boolean touching;
/**
 * Maps a tile key to the time before which it is not requested again; it is only used on the UI
 * thread.
 */
private final Map<String, Long> requested = new HashMap<>();
private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
private final RectF destination = new RectF();
private int zoom = 10;
private final MainActivity app; private SearchArea area; private final Consumer<SearchArea> change; private final ScaleGestureDetector scale;

SearchAreaMap(MainActivity app, SearchArea area, Consumer<SearchArea> change) {
    super(app); this.app=app; this.area=area; this.change=change;
    // Returning false keeps the detector measuring from the last accepted span, so a slow pinch
    // adds up until it passes 1.45 or 0.69.
    scale=new ScaleGestureDetector(app,new ScaleGestureDetector.SimpleOnScaleGestureListener(){
        // Zoom hanya berpindah satu tingkat saat cubitan cukup jauh.
        @Override public boolean onScale(ScaleGestureDetector detector){ float factor=detector.getScaleFactor(); if(!(factor>1.45f)&&!(factor<0.69f))return false; zoom(factor>1f?1:-1); return true; }
    });
    scale.setQuickScaleEnabled(false);
    setContentDescription("Peta area pencarian. Geser peta untuk mengubah titik tengah.");
    setClickable(true); setSoundEffectsEnabled(false);
}
void setArea(SearchArea area,boolean fit){ this.area=area; if(fit)fitRadius(); invalidate(); }
void zoom(int step){ zoom=Math.max(3,Math.min(18,zoom+step)); invalidate(); }
// Pilih zoom terbesar yang membuat lingkaran radius muat di tampilan.
private void fitRadius(){ if(getWidth()!=0&&getHeight()!=0){ zoom=18; double limit=Math.min(getWidth(),getHeight())*0.39; while(zoom>3&&radiusPixels()>limit)zoom--; } }

@Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    fitRadius();
}
private double tileSize(){ return app.dp(256f); }
private double worldSize(){ return (1<<zoom)*tileSize(); }
// Proyeksi Web Mercator titik tengah area ke piksel dunia.
private double centerX(){ return (area.lng+180d)/360d*worldSize(); }
private double centerY(){ double sin=Math.sin(Math.toRadians(area.lat)); return (0.5-Math.log((sin+1d)/(1d-sin))/(4*Math.PI))*worldSize(); }
/**
 * 40075 is the Earth's equatorial circumference in kilometres, and Mercator stretches by
 * 1/cos(lat), so at latitude 60 the circle is twice as wide.
 */
private double radiusPixels(){ return area.radius*worldSize()/(Math.cos(Math.toRadians(area.lat))*40075d); }
@Override protected void onDraw(Canvas canvas) {

    super.onDraw(canvas);
    canvas.drawColor(app.soft);
    // Tile OpenStreetMap yang terlihat digambar; tile yang belum ada di cache diminta di latar.
    double tile=tileSize(); double left=centerX()-getWidth()/2d; double top=centerY()-getHeight()/2d;
    // left and top are the world pixels at the view's top-left corner, and n is the number of
    // tiles per side.
    int n=1<<zoom; boolean drawn=false;
    // Rows are clamped to 0..n-1 because Mercator does not wrap north-south, while floorMod wraps
    // columns, so with n=8 column -1 draws tile 7.
    for(int y=Math.max(0,(int)Math.floor(top/tile));y<n&&y*tile<top+getHeight();y++){for(int x=(int)Math.floor(left/tile);x*tile<left+getWidth();x++){
        // Each tile is drawn one pixel wider and taller to hide seams between neighbours.
        int wx=Math.floorMod(x,n); String key=zoom+"-"+wx+"-"+y; Bitmap bmp=TILES.get(key);
        // Requests wait while a finger is down; the redraw on lift or cancel issues them.
        if(bmp==null){if(!touching&&isAttachedToWindow())requestTile(key,zoom,wx,y);}
        else{float dxTile=(float)(x*tile-left);float dyTile=(float)(y*tile-top);destination.set(dxTile,dyTile,dxTile+(float)tile+1f,dyTile+(float)tile+1f);canvas.drawBitmap(bmp,null,destination,paint);drawn=true;}
    }}
    float cx=getWidth()/2f; float cy=getHeight()/2f; float r=(float)radiusPixels();
    paint.setColor(0x365b876d); canvas.drawCircle(cx,cy,r,paint); paint.setColor(0xff244c3b); paint.setStrokeWidth(app.dp(2)); paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(cx,cy,r,paint); paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(cx,cy,app.dp(14),paint);
    paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); canvas.drawCircle(cx,cy,app.dp(9),paint);
    canvas.drawLine(cx-app.dp(11),cy,cx-app.dp(5),cy,paint); canvas.drawLine(cx+app.dp(5),cy,cx+app.dp(11),cy,paint); canvas.drawLine(cx,cy-app.dp(11),cx,cy-app.dp(5),paint); canvas.drawLine(cx,cy+app.dp(5),cx,cy+app.dp(11),paint); paint.setStyle(Paint.Style.FILL);
    // The hint shows only when no tile was drawn, and it says loading only while downloads are
    // pending and the network is up.
    if(!drawn){paint.setTextAlign(Paint.Align.CENTER);paint.setTextSize(app.dp(11));paint.setColor(app.ink);
        String label=pendingTiles>0&&app.networkAvailable()?"Menyiapkan peta…":"Pilih kota atau atur radius.";
        canvas.drawText(label,cx,cy+app.dp(34),paint);}
}
@Override public boolean onTouchEvent(MotionEvent event) {
    // Once a second pointer appears, later events up to lift or cancel only feed the scale
    // detector, so a pinch never pans.
    scale.onTouchEvent(event); int action=event.getActionMasked(); if(action==MotionEvent.ACTION_DOWN)pinched=false; if(event.getPointerCount()>1)pinched=true; if(pinched&&action!=MotionEvent.ACTION_CANCEL&&action!=MotionEvent.ACTION_UP)return true;
    float x=event.getX(), y=event.getY(); switch(action){case MotionEvent.ACTION_DOWN:lastX=x;downX=x;lastY=y;downY=y;dragging=false;touching=true;getParent().requestDisallowInterceptTouchEvent(true);return true;
        // Panning starts past the touch slop, and the step is reversed so the map follows the
        // finger.
        case MotionEvent.ACTION_MOVE:if(dragging||Math.hypot(x-downX,y-downY)>=ViewConfiguration.get(getContext()).getScaledTouchSlop()){dragging=true;move(lastX-x,lastY-y);lastX=x;lastY=y;}return true;
        // A tap with no drag or pinch recentres the map on the tapped point.
        case MotionEvent.ACTION_UP:if(!dragging&&!pinched){move(x-getWidth()/2f,y-getHeight()/2f);performClick();}
            // lanjut ke ACTION_CANCEL
        case MotionEvent.ACTION_CANCEL:touching=false;getParent().requestDisallowInterceptTouchEvent(false);invalidate();return true;default:return true;
    }
}
@Override public boolean performClick(){ return super.performClick(); }
/**
 * Inverts the projection by shifting the centre by dx and dy, then converting back with
 * atan(sinh(π(1−2m))), so m=0.5 gives latitude 0; the radius is kept.
 */
private void move(float dx,float dy){ double longitude=(centerX()+dx)/worldSize()*360d-180d; double mercator=(centerY()+dy)/worldSize(); double latitude=Math.toDegrees(Math.atan(Math.sinh(Math.PI*(1d-2d*mercator)))); area=new SearchArea(latitude,longitude,area.radius); change.accept(area); invalidate(); }

/**
 * A key is skipped for 45 s after a request, so failed downloads retry only after that. Once the
 * map holds more than 200 keys, expired entries are dropped, and post updates the counter on the
 * UI thread.
 */
private void requestTile(String key,int z,int x,int y){ long now=System.currentTimeMillis(); Long until=requested.get(key); if(until!=null&&until>now)return; if(requested.size()>200)requested.entrySet().removeIf(entry->entry.getValue()<=now); requested.put(key,now+45_000); pendingTiles++; DOWNLOADS.execute(()->{ Bitmap bitmap=readTile(key,z,x,y); if(bitmap!=null)TILES.put(key,bitmap); post(()->{pendingTiles--;if(isAttachedToWindow())invalidate();}); }); }
private Bitmap readTile(String key,int z,int x,int y){
    File dir=new File(app.getCacheDir(),"map-tiles"); File file=new File(dir,key); AtomicFile atomic=new AtomicFile(file); long now=System.currentTimeMillis();
    // Waktu modifikasi file menyimpan batas kedaluwarsa tile di cache.
    try{ if(file.lastModified()<=now&&app.networkAvailable()){ HttpURLConnection connection=(HttpURLConnection)new URL("https://tile.openstreetmap.org/"+z+"/"+x+"/"+y+".png").openConnection(); connection.setRequestProperty("User-Agent","QuarivikAndroid/1.2.27 (+https://mobile.example)"); connection.setConnectTimeout(5000); connection.setReadTimeout(5000); connection.setInstanceFollowRedirects(false); try{ if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){ byte[] bytes;try(InputStream input=connection.getInputStream()){ bytes=QuarivikApi.read(input,300_000); } Bitmap bitmap=BitmapFactory.decodeByteArray(bytes,0,bytes.length); if(bitmap==null||bitmap.getWidth()!=256||bitmap.getHeight()!=256)return null; String cache=connection.getHeaderField("Cache-Control"); if(cache==null||!cache.contains("no-store")){ Matcher matcher=MAX_AGE.matcher(cache==null?"":cache); long ttl=matcher.find()?Long.parseLong(matcher.group(1))*1000L:WEEK; saveTile(dir,file,atomic,bytes,now+ttl); } return bitmap; } }finally{connection.disconnect();} }
    }catch(Exception ignored){}
    // Expired cache files are still decoded here, so offline use or a failed answer falls back to old tiles.
    try(InputStream input=atomic.openRead()){ return BitmapFactory.decodeStream(input); }catch(Exception ignored){ return null; }
}
/**
 * Static and synchronized, so downloader threads write and prune one at a time. Past 550 files the
 * earliest-expiring are deleted down to 500, so 551 files lose 51.
 */
private static synchronized void saveTile(File dir,File file,AtomicFile atomic,byte[] bytes,long expiresAt) throws IOException { FileOutputStream output=atomic.startWrite(); try{ output.write(bytes); atomic.finishWrite(output); file.setLastModified(expiresAt); }catch(IOException e){ atomic.failWrite(output); throw e; } File[] entries=dir.listFiles(); if(entries!=null&&entries.length>550){ Arrays.sort(entries,Comparator.comparingLong(File::lastModified)); for(int i=0;i<entries.length-500;i++)entries[i].delete(); } }

}
