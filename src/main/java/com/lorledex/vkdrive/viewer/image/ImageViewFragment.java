/*
 * Shows one page of a photo viewer: the document at an index taken from the host PhotoViewer,
 * along with a caption that slides with pulls and fullscreen changes. Remote GIFs load through
 * Glide using an OkHttp client whose interceptor wraps the response body so that bytes read drive
 * the progress circle. Remote still images go through ManualDownloadTask, which resumes a partial
 * file on disk and then passes its path to the tiled image view. Local files load straight from
 * external storage. Loading waits until the page is visible: onCreateView and setUserVisibleHint
 * share the visible and needReload flags, so load runs only once both the view exists and the page
 * is shown.
 */
package com.lorledex.vkdrive.viewer.image;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.lorledex.vkdrive.R;
import com.lorledex.vkdrive.data.DocumentItem;
import com.lorledex.vkdrive.logic.FileDownloader;
import com.lorledex.vkdrive.logic.OpenFileSupporter;
import com.lorledex.vkdrive.logic.local.LocalFilesManager;
import com.lorledex.vkdrive.view.CircleProgressBar;
import com.lorledex.vkdrive.view.PullBackLayoutVertical;
import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import ooo.oxo.library.widget.PullBackLayout;
import ooo.oxo.library.widget.TouchImageView;

/**
 * The host must be a PhotoViewer that also implements PullBackLayout.Callback, because
 * onCreateView uses both without checking.
 */
public class ImageViewFragment extends Fragment {
    /**
     * Argument key for the page's position in the host's document list.
     */
    public static final String EXTRA_INDEX = "extra_index";
    /**
     * Called on the thread reading the response, once per read, with the running total and the
     * body's length (-1 when unknown).
     */
    interface ProgressListener {
        void update(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Passes the body through unchanged while counting the bytes each read delivers.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        /**
         * Created once, so every caller reads through the same counting source and the same
         * running total.
         */
        private BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
        }

        @Override public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override public long contentLength() {
            return responseBody.contentLength();
        }

        @Override public BufferedSource source() {
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total for this wrapped source only.
                long totalBytesRead = 0L;

                @Override public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                    // done is true only on the final read that returns -1.
                    progressListener.update(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }


    private View _progressView;
    private int index = 0;
    private CircleProgressBar _progress;
    private PhotoViewer _activity;
    private TouchImageView imageViewGlide;
    private SubsamplingScaleImageView imageView;
    private TextView caption;
    private View captionBack;
    /**
     * The last Y that onPull animated the caption to, used as the start of the next pull
     * animation.
     */
    private float lastCaptionY;
    /**
     * Base Y that onPull offsets by heightCaption times the pull fraction.
     */
    private float startCaptionY;
    private float heightCaption;

    /**
     * The running download task, cancelled when a new load replaces it or when the view is
     * destroyed.
     */
    private ManualDownloadTask _manualDownload;

    /**
     * Holds the last path given to applyImage, so a failed decode is retried once: applyImage
     * stores the path again, the listener then clears it, and a second failure finds null and
     * stops.
     */
    private String _imageCache = null;

    /**
     * Taps on either image view toggle the host's fullscreen state.
     */
    private View.OnClickListener _clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _activity.toggleFullscreen();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        FragmentActivity activity = getActivity();
        // _activity stays null when the host is not a PhotoViewer.
        if(activity instanceof PhotoViewer) {
            _activity = (PhotoViewer) activity;
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the index as soon as arguments are set; args must not be null.
        index = args.getInt(EXTRA_INDEX, 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance is kept across configuration changes, so index, flags and the
        // download task outlive the recreated views.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_photo_view, container, false);

        _progress = root.findViewById(R.id.progressCircle);
        _progress.setProgress(0);
        _progressView = root.findViewById(R.id.progressView);
        _progressView.setVisibility(View.VISIBLE);
        PullBackLayoutVertical p = root.findViewById(R.id.puller);
        p.setCallback((PullBackLayout.Callback)getActivity());

        imageViewGlide = root.findViewById(R.id.imageViewGlide);
        imageViewGlide.setVisibility(View.VISIBLE);
        imageView = root.findViewById(R.id.imageView);
        // Sets the minimum DPI for loading tiles, which limits the tile resolution on dense
        // screens.
        imageView.setMinimumTileDpi(120);
        imageView.setVisibility(View.VISIBLE);
        imageViewGlide.setOnClickListener(_clickListener);
        imageView.setOnClickListener(_clickListener);
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onImageLoadError(Exception e) {
                super.onImageLoadError(e);
                if(_imageCache != null) {
                    applyImage(_imageCache);
                    _imageCache = null;
                }
            }
        });

        DocumentItem temp = _activity.getDocumentFromList(index);
        caption = root.findViewById(R.id.caption);
        caption.setText(temp.getDoc().title);
        captionBack = root.findViewById(R.id.captionBack);
        lastCaptionY = captionBack.getY();
        startCaptionY = captionBack.getY();
        // Raises the caption by the navigation bar height so it sits above the bar.
        captionBack.setTranslationY(-_activity.getNavigationHeight());
        heightCaption = getResources().getDimensionPixelOffset(R.dimen.photo_view_caption_height);
        if(_activity.isFullscreen()) {
            captionBack.setVisibility(View.GONE);
        } else {
            captionBack.setVisibility(View.VISIBLE);
        }

        // If the page is not visible yet, needReload stays true and setUserVisibleHint runs the
        // load later. If it is already visible, it loads now and clears the flag so the load runs
        // once.
        needReload = true;
        if(visible) {
            load();
            needReload = false;
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the bitmaps held by the tiled view.
        imageView.recycle();
        if(_manualDownload != null) {
            _manualDownload.cancel(true);
            _manualDownload = null;
        }
        // Drops the GIF loader that loadImage registered, which holds this page.
        DocumentItem d = _activity.getDocumentFromList(index);
        // Matches the one case in which loadImage installed its progress client in Glide's
        // registry.
        if(!d.isLocal() && d.getDoc().isGif())
            Glide.get(getContext()).getRegistry().replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
    }

    /**
     * Public, so the host can also trigger a load for this page.
     */
    public void load() {
        DocumentItem d = _activity.getDocumentFromList(index);
        loadImage(d);
    }

    private boolean visible = false;
    private boolean needReload = false;
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            visible = true;
            if(needReload) {
                load();
                needReload = false;
            }
        } else {
            visible = false;
        }
    }

    /**
     * Splits into four paths: remote GIF, remote still image, local GIF and local still image.
     */
    private void loadImage(final DocumentItem d) {
        // Receives the drawable Glide decodes and shows it in imageViewGlide, then hides the
        // progress overlay.
        SimpleTarget<Drawable> customDrawableTarget = new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                // Clearing the view first cancels any earlier request bound to it before the new
                // drawable is set.
                Glide.with(ImageViewFragment.this).clear(imageViewGlide);
                DrawableImageViewTarget target = new DrawableImageViewTarget(imageViewGlide);
                target.setDrawable(resource);
                target.onResourceReady(resource, transition);
                _progressView.setVisibility(View.GONE);
            }
        };

        if(!d.isLocal()) {
            // Cancels earlier requests on both the view and the target before a new one starts.
            Glide.with(this).clear(imageViewGlide);
            Glide.with(this).clear(customDrawableTarget);

            ProgressListener listener = new ProgressListener() {
                @Override
                public void update(long bytesRead, long contentLength, boolean done) {
                    // Percent of bytes received: 512 of 2048 gives 25; an unknown length (-1)
                    // gives 0.
                    final int progress = contentLength > 0 ? (int) ((bytesRead * 100) / contentLength) : 0;
                    // update runs on the network thread, so the view changes are posted to the UI
                    // thread; the last read (done) also hides the overlay.
                    _progress.post(new Runnable() {
                        @Override
                        public void run() {
                            _progress.setProgress(progress);
                            if(done)
                                _progressView.setVisibility(View.GONE);
                        }
                    });
                }
            };

            // A new client is built for each load, and its interceptor captures this page's
            // document and listener.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // The response is fetched first, and then the request URL is compared
                            // with the document's URL.
                            Response original = chain.proceed(chain.request());
                            // Other loads through the shared registry leave this page's views alone.
                            if(!chain.request().url().equals(HttpUrl.parse(d.getDoc().url)))
                                return original;
                            return original.newBuilder()
                                    .body(new ProgressResponseBody(original.body(), listener))
                                    .build();
                        }
                    })
                    .build();

            if(d.getDoc().isGif()) {
                // This replaces the GlideUrl loader in Glide's shared registry, so later loads
                // anywhere also use this client, until onDestroyView puts a plain one back.
                Glide.get(getContext())
                        .getRegistry()
                        .replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));
                // DATA keeps the original downloaded bytes in the disk cache.
                RequestOptions options = new RequestOptions();
                options.centerCrop();
                options.diskCacheStrategy(DiskCacheStrategy.DATA);
                Glide.with(this)
                        .asGif()
                        .load(d.getDoc().url)
                        .apply(options)
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                // Returning false leaves failure handling to Glide.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                target.onResourceReady(resource, null);
                                // setVisible(true, true) restarts the GIF animation from its first
                                // frame.
                                resource.setVisible(true, true);
                                return false;
                            }
                        })
                        .into((Target) customDrawableTarget);
                // The GIF shows in imageViewGlide, so the tiled view is hidden.
                imageView.setVisibility(View.GONE);
            } else {
                // Hides the preview; it shows again only after ManualDownloadTask reports the
                // start of a real download.
                setGlidePreview(false);

                // Without write permission the load stops after the request (code 101), and this
                // method does not try again.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            101);
                    return;
                }
                // Cancels any earlier task for this page so two tasks do not write the same file.
                if(_manualDownload != null)
                    _manualDownload.cancel(true);
                _manualDownload = new ManualDownloadTask();
                // THREAD_POOL_EXECUTOR lets pages download in parallel instead of waiting on the
                // serial default.
                _manualDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, d);

            }
        } else {
            // A "/" is inserted between the storage root and the path.
            String path = Environment.getExternalStorageDirectory() + "/" + d.getPath();

            if(d.getDoc().isGif()) {
                // A local GIF reports no progress, so the overlay is hidden at once.
                _progressView.setVisibility(View.GONE);
                RequestOptions options = new RequestOptions();
                options.centerCrop();
                Glide.with(this)
                        .asGif()
                        .load(new File(path))
                        .apply(options)
                        .listener(new RequestListener<GifDrawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                                target.onResourceReady(resource, null);
                                resource.setVisible(true, true);
                                return false;
                            }
                        })
                        .into((Target) customDrawableTarget);
                imageView.setVisibility(View.GONE);
            } else {
                // While the host's transition is still running, the host is given the path too;
                // applyImage runs in both cases.
                if(!_activity.isTransitionEnded()) {
                    _activity.setPostPath(path);
                }

                applyImage(path);
            }
        }
    }

    /**
     * true loads the photo_100 thumbnail into imageViewGlide with no animation, caching the
     * decoded result on disk; false only hides the view.
     */
    private void setGlidePreview(boolean show) {
        if(show) {
            imageViewGlide.setVisibility(View.VISIBLE);
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
            options.dontAnimate();
            Glide.with(this)
                    .load(_activity.getDocumentFromList(index).getDoc().photo_100)
                    .apply(options)
                    .into(imageViewGlide);
        } else {
            imageViewGlide.setVisibility(View.GONE);
        }
    }

    /**
     * Records the path for the single retry in onImageLoadError, then hides the preview and the
     * overlay.
     */
    public void applyImage(String path) {
        _imageCache = path;
        imageView.setImage(ImageSource.uri(path));

        imageViewGlide.setVisibility(View.GONE);
        _progressView.setVisibility(View.GONE);
    }

    /**
     * Moves the caption in proportion to the pull. For example, start 0, height 48 and fraction
     * 0.5 give 24. It animates from the last position over 300 ms and keeps the end position;
     * lastCaptionY is stored so the next pull starts from there.
     */
    public void onPull(float fraction) {
        float future = (startCaptionY + heightCaption * fraction);

        TranslateAnimation animation = new TranslateAnimation(0, 0, lastCaptionY, future);
        animation.setDuration(300);
        animation.setFillAfter(true);
        captionBack.startAnimation(animation);
        lastCaptionY = future;
    }

    /**
     * true slides the caption up from its own height to above the navigation bar while fading it
     * in. false slides it down and fades it out, then sets it GONE when the animation ends.
     */
    public void setFullscreen(boolean value) {
        if(value) {
            captionBack.setVisibility(View.VISIBLE);
            captionBack.setTranslationY(captionBack.getHeight());
            captionBack.setAlpha(0f);
            // setListener(null) removes the hiding listener, so a hide animation still ending
            // cannot make the caption GONE after this show.
            captionBack.animate().alpha(1f).translationY(-_activity.getNavigationHeight()).setListener(null).setInterpolator(new DecelerateInterpolator()).start();
        } else {
            ViewPropertyAnimator animator = captionBack.animate().alpha(0f).translationY(captionBack.getHeight());
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    captionBack.setVisibility(View.GONE);
                }
            });
            animator.setInterpolator(new AccelerateInterpolator());
            animator.start();
        }
    }

    /**
     * Downloads the document to a file on a background thread. Progress comes as (bytes so far,
     * expected total) pairs, and the result is the file's absolute path, or null on failure or
     * cancel.
     */
    class ManualDownloadTask extends AsyncTask<DocumentItem, Long, String> {
        private File _currentFile = null;
        /**
         * Set only in onPostExecute, so it stays false for a cancelled task.
         */
        private boolean finished = false;

        public ManualDownloadTask() {}

        public boolean isFinished() {
            return finished;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);

            // A null path shows nothing and leaves the progress overlay up.
            if(path != null) {
                // Until the host's transition has ended, the path goes to the host instead of
                // being shown now.
                if(_activity.isTransitionEnded()) {
                    applyImage(path);
                } else {
                    _activity.setPostPath(path);
                }
            }
            finished = true;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            // The (0, 0) pair marks the start of a download and shows the thumbnail. A positive
            // total gives a percent, for example 300 of 1200 gives 25. A negative total, from an
            // unknown length with no offset, changes nothing.
            if(values[1] == 0l) {
                setGlidePreview(true);
            } else if(values[1] > 0) {
                int progress = (int) ((values[0] * 100l) / values[1]);
                _progress.setProgress(progress);
            }
        }

        @Override
        protected String doInBackground(DocumentItem... params) {
            try {
                StringBuilder builder = new StringBuilder();
                // The target file comes from FileDownloader when the file can be downloaded, and
                // that call also fills builder. Otherwise the file is a cache entry named from the
                // URL's hashCode plus ".image".
                if(OpenFileSupporter.getInstance(getContext()).canDownloadFile(params[0]))
                    _currentFile = FileDownloader.getFilePath(params[0], builder);
                else
                    _currentFile = new File(getContext().getCacheDir(), Integer.toString(params[0].getDoc().url.hashCode()) + ".image");

                // A file already at least the document's size counts as complete and is returned
                // with no request and no progress update.
                if(_currentFile.exists() && _currentFile.length() >= params[0].getDoc().size) {
                    return _currentFile.getAbsolutePath();
                }

                boolean cancelled = false;
                long lengthOfFile;
                long offset = 0;

                publishProgress(0l,0l);

                URL url = new URL(params[0].getDoc().url);
                // The length of the file already on disk (0 if none) is where the download
                // resumes.
                offset = _currentFile.length();

                HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                // resume a partial download from the size already on disk
                httpConnection.setRequestProperty("Range", "bytes=" + offset + "-");
                httpConnection.setRequestMethod("GET");
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(false);

                httpConnection.connect();
                InputStream in = null;
                // HttpURLConnection throws FileNotFoundException for 404 and 410 answers. Up to 3
                // tries are made, 500 ms apart, and if all fail the result is null.
                for(int i = 0; i < 3; i++) {
                    try {
                        in = httpConnection.getInputStream();
                        break;
                    } catch (FileNotFoundException e) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e1) {
                            // Cancelled: keep the interrupt and stop retrying.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }

                if(in != null) {
                    // A server that ignores the Range answers with the whole body, which then
                    // replaces the partial file.
                    if(httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
                        offset = 0;
                    // Appends when resuming, and otherwise truncates the file.
                    FileOutputStream out = new FileOutputStream(_currentFile, offset > 0);
                    try {
                        // The expected total is this response's length plus what is already on
                        // disk; for example an offset of 4000 and a 6000-byte body give 10000.
                        lengthOfFile = httpConnection.getContentLength() + offset;
                        byte[] buffer = new byte[1024];
                        int count;
                        long total = offset;
                        while ((count = in.read(buffer)) > 0) {
                            // Cancellation is checked once per 1 KB chunk; the part already
                            // written stays on disk for the next resume.
                            if(isCancelled()) {
                                cancelled = true;
                                break;
                            } else {
                                out.write(buffer, 0, count);
                                total += count;
                                publishProgress(total, lengthOfFile);
                            }
                        }
                    } finally {
                        // The file, the stream and the connection are closed whether the copy
                        // finishes, breaks or throws.
                        out.close();
                        in.close();
                        httpConnection.disconnect();
                    }
                } else {
                    httpConnection.disconnect();
                    return null;
                }

                if(cancelled)
                    return null;
                else {
                    // builder was written only in the FileDownloader branch, so only an image
                    // kept in vkDrive/ gets its path and is recorded, as FileDownloader does.
                    if(builder.length() > 0) {
                        params[0].setLocalPath(builder.toString());
                        LocalFilesManager.getInstance(getContext()).addLocalFile(params[0]);
                    }
                    return _currentFile.getAbsolutePath();
                }


            } catch (IOException e) {
                // Any I/O failure during the download gives a null result.
                e.printStackTrace();
            }
            return null;
        }
    }
}
