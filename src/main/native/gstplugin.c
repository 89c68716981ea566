/*
 * gstplugin: the native half of media.content.unknown.Handler, on GStreamer 1.x.
 *
 * Each player is a slot with a playbin. Handles are indexes into the slot table, never pointers;
 * an unknown, closed or 0 handle is taken quietly. Times are nanoseconds. Callbacks into Java run
 * on the thread that runs nativeRunMainLoop.
 */
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>
#include <dlfcn.h>
#include <stdio.h>
#include <string.h>
#include <gst/gst.h>
#include <gst/app/gstappsink.h>
#include <gst/video/video.h>
#include <X11/Xlib.h>
#include <X11/Xutil.h>

#define MAX_SLOTS 256
#define PREROLL_TIMEOUT (10 * GST_SECOND)
#define PLAY_FLAG_VIDEO (1 << 0)
#define PLAY_FLAG_TEXT (1 << 2)

static int log_level = 2;
#define LOG(level, ...) \
    do { if ((level) <= log_level) { fprintf (stderr, "gstplugin: " __VA_ARGS__); fputc ('\n', stderr); } } while (0)

typedef struct
{
    gint refs;
    int handle;
    GstElement *playbin, *capsfilter, *panorama;
    GMainContext *context;
    GMainLoop *loop;
    gboolean loop_stopped;
    JNIEnv *loop_env;
    GMutex lock;                 /* guards what follows */
    GstSample *frame;            /* the latest frame, xRGB at the output size */
    int orig_w, orig_h;          /* decoded size, 0 while unknown */
    int out_w, out_h;            /* bounds' size, 0 while not set */
    jobject jbuf;                /* global ref to the com.sun.media.nio.Buffer handed to Java */
    guint8 *jbuf_data;
    int jbuf_w, jbuf_h;
    gboolean prerolled;
    gboolean error_sent;         /* only the first error of a stream is reported */
    gint64 start_time;
    double rate;
    gint64 bytes_total;
    gint64 bytes_read;
    Window window;               /* the AWT video layer, 0 when none */
    int win_w, win_h;
} Slot;

static Slot *slots[MAX_SLOTS];
static GMutex slots_lock;

static jclass handler_class;
static jmethodID m_end_of_media, m_corruption, m_buffer_progress, m_size_change, m_frame_updated, m_get_player;

static GMutex x_lock;            /* guards video_dpy and every slot's window */
static Display *video_dpy;
static gboolean video_dpy_tried;

/*------------------------------------------------------------ slots */

static Slot *slot_get (jint handle)
{
    Slot *s = NULL;
    if (handle <= 0 || handle >= MAX_SLOTS)
        return NULL;
    g_mutex_lock (&slots_lock);
    s = slots[handle];
    if (s)
        s->refs++;
    g_mutex_unlock (&slots_lock);
    return s;
}

static void slot_unref (Slot *s)
{
    gboolean last;
    g_mutex_lock (&slots_lock);
    last = (--s->refs == 0);
    g_mutex_unlock (&slots_lock);
    if (!last)
        return;
    gst_element_set_state (s->playbin, GST_STATE_NULL);
    gst_object_unref (s->playbin);
    if (s->frame)
        gst_sample_unref (s->frame);
    g_main_loop_unref (s->loop);
    g_main_context_unref (s->context);
    g_mutex_clear (&s->lock);
    g_free (s);
}

static void call_java (JNIEnv *env, jmethodID method, Slot *s, jint a, jint b, jlong progress)
{
    if (method == m_buffer_progress)
        (*env)->CallStaticVoidMethod (env, handler_class, method, s->handle, progress);
    else if (method == m_size_change)
        (*env)->CallStaticVoidMethod (env, handler_class, method, s->handle, a, b);
    else
        (*env)->CallStaticVoidMethod (env, handler_class, method, s->handle);
    if ((*env)->ExceptionCheck (env))
    {
        (*env)->ExceptionDescribe (env);
        (*env)->ExceptionClear (env);
    }
}

/* The output size: the bounds' size once set, else the decoded size. Called with s->lock held. */
static void output_size (Slot *s, int *w, int *h)
{
    *w = s->out_w > 0 ? s->out_w : s->orig_w;
    *h = s->out_h > 0 ? s->out_h : s->orig_h;
}

static gboolean frame_info (GstSample *sample, GstVideoInfo *info)
{
    return sample && gst_video_info_from_caps (info, gst_sample_get_caps (sample));
}

/* Copies the frame's rows into dst, w * 4 bytes a row with no padding. */
static void copy_frame (GstSample *sample, GstVideoInfo *info, guint8 *dst)
{
    GstMapInfo map;
    int y, stride = GST_VIDEO_INFO_PLANE_STRIDE (info, 0), row = GST_VIDEO_INFO_WIDTH (info) * 4;
    if (!gst_buffer_map (gst_sample_get_buffer (sample), &map, GST_MAP_READ))
        return;
    for (y = 0; y < GST_VIDEO_INFO_HEIGHT (info); y++)
        memcpy (dst + y * row, map.data + y * stride, row);
    gst_buffer_unmap (gst_sample_get_buffer (sample), &map);
}

/* Draws the frame scaled to dw x dh at (dx, dy) of the drawable, inside the clip rectangle, both in
 * the drawable's coordinates. */
static void draw_frame (Display *dpy, Drawable d, GstSample *sample, int dx, int dy, int dw, int dh,
                        int cx, int cy, int cw, int ch)
{
    GstVideoInfo info;
    GstMapInfo map;
    int x0 = MAX (dx, cx), y0 = MAX (dy, cy), x1 = MIN (dx + dw, cx + cw), y1 = MIN (dy + dh, cy + ch);
    int x, y, w = x1 - x0, h = y1 - y0, scr = DefaultScreen (dpy);
    guint32 *pixels;
    XImage *image;
    XGCValues values;
    GC gc;

    if (w <= 0 || h <= 0 || !frame_info (sample, &info) ||
        !gst_buffer_map (gst_sample_get_buffer (sample), &map, GST_MAP_READ))
        return;
    pixels = malloc ((size_t) w * h * 4);
    for (y = 0; y < h; y++)
    {
        const guint32 *src = (const guint32 *) (map.data + GST_VIDEO_INFO_PLANE_STRIDE (&info, 0) *
                             (gsize) ((y0 + y - dy) * (gint64) GST_VIDEO_INFO_HEIGHT (&info) / dh));
        for (x = 0; x < w; x++)
            pixels[y * w + x] = GUINT32_FROM_BE (src[(x0 + x - dx) * (gint64) GST_VIDEO_INFO_WIDTH (&info) / dw]);
    }
    gst_buffer_unmap (gst_sample_get_buffer (sample), &map);

    image = XCreateImage (dpy, DefaultVisual (dpy, scr), DefaultDepth (dpy, scr), ZPixmap, 0,
                          (char *) pixels, w, h, 32, 0);
    /* AWT's own child windows cover a Frame's window: draw over them. */
    values.subwindow_mode = IncludeInferiors;
    gc = XCreateGC (dpy, d, GCSubwindowMode, &values);
    XPutImage (dpy, d, gc, image, 0, 0, x0, y0, w, h);
    XFreeGC (dpy, gc);
    XDestroyImage (image);
    XFlush (dpy);
}

/* Shows the frame in the slot's video layer window, if it has one, above the window that holds the
 * component. */
static void show_in_window (Slot *s, GstSample *sample)
{
    g_mutex_lock (&x_lock);
    if (s->window && sample)
    {
        XRaiseWindow (video_dpy, s->window);
        draw_frame (video_dpy, s->window, sample, 0, 0, s->win_w, s->win_h, 0, 0, s->win_w, s->win_h);
    }
    g_mutex_unlock (&x_lock);
}

static GstSample *latest_frame (Slot *s)
{
    GstSample *sample;
    g_mutex_lock (&s->lock);
    sample = s->frame ? gst_sample_ref (s->frame) : NULL;
    g_mutex_unlock (&s->lock);
    return sample;
}

/*------------------------------------------------------------ streaming-thread callbacks */

static GstFlowReturn on_new_sample (GstAppSink *sink, gpointer data)
{
    Slot *s = data;
    GstVideoInfo info;
    GstSample *sample = gst_app_sink_pull_sample (sink);
    if (!sample)
        return GST_FLOW_OK;

    g_mutex_lock (&s->lock);
    if (s->frame)
        gst_sample_unref (s->frame);
    s->frame = gst_sample_ref (sample);
    if (s->jbuf_data && frame_info (sample, &info) &&
        GST_VIDEO_INFO_WIDTH (&info) == s->jbuf_w && GST_VIDEO_INFO_HEIGHT (&info) == s->jbuf_h)
        copy_frame (sample, &info, s->jbuf_data);
    g_mutex_unlock (&s->lock);

    show_in_window (s, sample);
    gst_sample_unref (sample);
    gst_element_post_message (GST_ELEMENT (sink),
        gst_message_new_application (GST_OBJECT (sink), gst_structure_new_empty ("frame")));
    return GST_FLOW_OK;
}

/* Watches the decoded caps for the original video size. */
static GstPadProbeReturn on_video_caps (GstPad *pad, GstPadProbeInfo *info, gpointer data)
{
    Slot *s = data;
    GstEvent *event = GST_PAD_PROBE_INFO_EVENT (info);
    GstCaps *caps;
    GstVideoInfo vinfo;
    gboolean changed = FALSE;

    if (GST_EVENT_TYPE (event) != GST_EVENT_CAPS)
        return GST_PAD_PROBE_OK;
    gst_event_parse_caps (event, &caps);
    if (!gst_video_info_from_caps (&vinfo, caps))
        return GST_PAD_PROBE_OK;
    g_mutex_lock (&s->lock);
    if (vinfo.width != s->orig_w || vinfo.height != s->orig_h)
    {
        s->orig_w = vinfo.width;
        s->orig_h = vinfo.height;
        changed = TRUE;
    }
    g_mutex_unlock (&s->lock);
    if (changed)
        gst_element_post_message (s->playbin, gst_message_new_application (GST_OBJECT (s->playbin),
            gst_structure_new ("size", "width", G_TYPE_INT, vinfo.width, "height", G_TYPE_INT, vinfo.height, NULL)));
    return GST_PAD_PROBE_OK;
}

static GstPadProbeReturn on_source_data (GstPad *pad, GstPadProbeInfo *info, gpointer data)
{
    Slot *s = data;
    gsize size = (info->type & GST_PAD_PROBE_TYPE_BUFFER_LIST)
        ? gst_buffer_list_calculate_size (GST_PAD_PROBE_INFO_BUFFER_LIST (info))
        : gst_buffer_get_size (GST_PAD_PROBE_INFO_BUFFER (info));
    s->bytes_read += size;      /* one writer: the source's streaming thread */
    return GST_PAD_PROBE_OK;
}

/* Counts the bytes that the source element delivers, for the duration estimate. */
static void on_source_setup (GstElement *playbin, GstElement *source, gpointer data)
{
    GstPad *pad = gst_element_get_static_pad (source, "src");
    if (!pad)
        return;
    gst_pad_add_probe (pad, GST_PAD_PROBE_TYPE_BUFFER | GST_PAD_PROBE_TYPE_BUFFER_LIST, on_source_data, data, NULL);
    gst_object_unref (pad);
}

/*------------------------------------------------------------ main loop */

static gboolean on_bus (GstBus *bus, GstMessage *msg, gpointer data)
{
    Slot *s = data;
    JNIEnv *env = s->loop_env;
    GError *err = NULL;
    gchar *debug = NULL;
    gint percent, w, h;
    const GstStructure *st;

    switch (GST_MESSAGE_TYPE (msg))
    {
    case GST_MESSAGE_EOS:
        LOG (4, "(%d) end of stream", s->handle);
        call_java (env, m_end_of_media, s, 0, 0, 0);
        break;
    case GST_MESSAGE_ERROR:
        gst_message_parse_error (msg, &err, &debug);
        LOG (1, "(%d) error from %s: %s (%s)", s->handle, GST_OBJECT_NAME (msg->src), err->message, debug ? debug : "");
        g_clear_error (&err);
        g_free (debug);
        if (!s->error_sent)
            call_java (env, m_corruption, s, 0, 0, 0);
        s->error_sent = TRUE;
        break;
    case GST_MESSAGE_BUFFERING:
        gst_message_parse_buffering (msg, &percent);
        LOG (5, "(%d) buffering %d%%", s->handle, percent);
        call_java (env, m_buffer_progress, s, 0, 0, percent);
        break;
    case GST_MESSAGE_APPLICATION:
        st = gst_message_get_structure (msg);
        if (gst_structure_has_name (st, "frame"))
            call_java (env, m_frame_updated, s, 0, 0, 0);
        else if (gst_structure_get_int (st, "width", &w) && gst_structure_get_int (st, "height", &h))
        {
            LOG (4, "(%d) video size %dx%d", s->handle, w, h);
            call_java (env, m_size_change, s, w, h, 0);
        }
        break;
    default:
        break;
    }
    return TRUE;
}

static gboolean quit_loop (gpointer loop)
{
    g_main_loop_quit (loop);
    return G_SOURCE_REMOVE;
}

/* Ends the loop whether it runs already or starts later. */
static void stop_loop (Slot *s)
{
    GSource *idle = g_idle_source_new ();
    g_mutex_lock (&s->lock);
    s->loop_stopped = TRUE;
    g_mutex_unlock (&s->lock);
    g_source_set_callback (idle, quit_loop, g_main_loop_ref (s->loop), (GDestroyNotify) g_main_loop_unref);
    g_source_attach (idle, s->context);
    g_source_unref (idle);
}

/*------------------------------------------------------------ Handler */

JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativeSetLoggingLevel (JNIEnv *env, jclass cls, jint level)
{
    log_level = level;
    gst_debug_set_default_threshold ((GstDebugLevel) CLAMP (level, 0, GST_LEVEL_MEMDUMP));
    LOG (4, "logging level %d", level);
}

JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativeInit (JNIEnv *env, jclass cls)
{
    gst_init (NULL, NULL);
    gst_debug_set_default_threshold ((GstDebugLevel) CLAMP (log_level, 0, GST_LEVEL_MEMDUMP));
    handler_class = (*env)->NewGlobalRef (env, cls);
    m_end_of_media = (*env)->GetStaticMethodID (env, cls, "sendEndOfMedia", "(I)V");
    m_corruption = (*env)->GetStaticMethodID (env, cls, "sendCorruptionDetected", "(I)V");
    m_buffer_progress = (*env)->GetStaticMethodID (env, cls, "sendBufferProgress", "(IJ)V");
    m_size_change = (*env)->GetStaticMethodID (env, cls, "sendSizeChange", "(III)V");
    m_frame_updated = (*env)->GetStaticMethodID (env, cls, "videoFrameUpdated", "(I)V");
    m_get_player = (*env)->GetStaticMethodID (env, cls, "getPlayer", "(I)Lmedia/content/unknown/Handler;");
    LOG (4, "initialized %s", gst_version_string ());
}

JNIEXPORT jboolean JNICALL Java_media_content_unknown_Handler_nativeIsRenderable (JNIEnv *env, jclass cls)
{
    GstElementFactory *factory = gst_element_factory_find ("appsink");
    if (!factory)
        return JNI_FALSE;
    gst_object_unref (factory);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeCreate (JNIEnv *env, jclass cls)
{
    Slot *s = g_new0 (Slot, 1);
    GstElement *bin = gst_bin_new ("video-out"), *convert, *scale, *sink;
    GstPad *pad;
    GstCaps *caps = gst_caps_from_string ("video/x-raw,format=xRGB");
    int i;

    s->playbin = gst_element_factory_make ("playbin", NULL);
    convert = gst_element_factory_make ("videoconvert", NULL);
    scale = gst_element_factory_make ("videoscale", NULL);
    s->capsfilter = gst_element_factory_make ("capsfilter", NULL);
    sink = gst_element_factory_make ("appsink", NULL);
    s->panorama = gst_element_factory_make ("audiopanorama", NULL);
    if (!s->playbin || !convert || !scale || !s->capsfilter || !sink)
    {
        LOG (1, "cannot make the pipeline's elements");
        g_free (s);
        return 0;
    }
    g_object_set (s->capsfilter, "caps", caps, NULL);
    gst_caps_unref (caps);
    g_object_set (sink, "sync", TRUE, "max-buffers", 2, "drop", TRUE, NULL);
    {
        GstAppSinkCallbacks callbacks = { NULL, NULL, on_new_sample };
        gst_app_sink_set_callbacks (GST_APP_SINK (sink), &callbacks, s, NULL);
    }
    gst_bin_add_many (GST_BIN (bin), convert, scale, s->capsfilter, sink, NULL);
    gst_element_link_many (convert, scale, s->capsfilter, sink, NULL);
    pad = gst_element_get_static_pad (convert, "sink");
    gst_pad_add_probe (pad, GST_PAD_PROBE_TYPE_EVENT_DOWNSTREAM, on_video_caps, s, NULL);
    gst_element_add_pad (bin, gst_ghost_pad_new ("sink", pad));
    gst_object_unref (pad);
    g_object_set (s->playbin, "video-sink", bin, NULL);
    if (s->panorama)
        g_object_set (s->playbin, "audio-filter", s->panorama, NULL);
    g_signal_connect (s->playbin, "source-setup", G_CALLBACK (on_source_setup), s);

    s->refs = 1;
    s->rate = 1.0;
    s->context = g_main_context_new ();
    s->loop = g_main_loop_new (s->context, FALSE);
    g_mutex_init (&s->lock);

    g_mutex_lock (&slots_lock);
    for (i = 1; i < MAX_SLOTS && slots[i]; i++)
        ;
    if (i < MAX_SLOTS)
        slots[i] = s;
    g_mutex_unlock (&slots_lock);
    if (i == MAX_SLOTS)
    {
        slot_unref (s);
        return 0;
    }
    s->handle = i;
    LOG (4, "(%d) created", i);
    return i;
}

JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativeSetMediaFormat (JNIEnv *env, jclass cls, jint handle, jobject mf)
{
    Slot *s = slot_get (handle);
    jint video;
    guint flags;
    if (!s)
        return;
    video = (*env)->GetIntField (env, mf, (*env)->GetFieldID (env, (*env)->GetObjectClass (env, mf), "video_codec", "I"));
    if (video == 0)
    {
        g_object_get (s->playbin, "flags", &flags, NULL);
        g_object_set (s->playbin, "flags", flags & ~(PLAY_FLAG_VIDEO | PLAY_FLAG_TEXT), NULL);
    }
    LOG (4, "(%d) video codec %d", handle, video);
    slot_unref (s);
}

static gboolean seek (Slot *s, double rate, gint64 position)
{
    return gst_element_seek (s->playbin, rate, GST_FORMAT_TIME, GST_SEEK_FLAG_FLUSH | GST_SEEK_FLAG_ACCURATE,
                             GST_SEEK_TYPE_SET, position, GST_SEEK_TYPE_NONE, GST_CLOCK_TIME_NONE);
}

static void close_slot (JNIEnv *env, Slot *s)
{
    g_mutex_lock (&slots_lock);
    slots[s->handle] = NULL;
    g_mutex_unlock (&slots_lock);
    stop_loop (s);
    gst_element_set_state (s->playbin, GST_STATE_NULL);
    g_mutex_lock (&x_lock);
    if (s->window)
    {
        XDestroyWindow (video_dpy, s->window);
        XFlush (video_dpy);
        s->window = 0;
    }
    g_mutex_unlock (&x_lock);
    g_mutex_lock (&s->lock);
    if (s->jbuf)
        (*env)->DeleteGlobalRef (env, s->jbuf);
    s->jbuf = NULL;
    s->jbuf_data = NULL;
    g_mutex_unlock (&s->lock);
    LOG (4, "(%d) closed", s->handle);
    slot_unref (s);              /* the table's reference */
}

/* file:/x becomes file:///x; other locators stay as they are. */
static gchar *locator_to_uri (const char *locator)
{
    if (g_str_has_prefix (locator, "file:") && !g_str_has_prefix (locator, "file://"))
        return g_strconcat ("file://", locator + 5, NULL);
    return g_strdup (locator);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeOpen (JNIEnv *env, jclass cls, jint handle, jstring locator)
{
    Slot *s = slot_get (handle);
    const char *chars;
    gchar *uri;
    GstStateChangeReturn ret;
    if (!s)
        return 0;
    chars = (*env)->GetStringUTFChars (env, locator, NULL);
    uri = locator_to_uri (chars);
    (*env)->ReleaseStringUTFChars (env, locator, chars);
    LOG (4, "(%d) opening %s", handle, uri);
    g_object_set (s->playbin, "uri", uri, NULL);
    g_free (uri);

    ret = gst_element_set_state (s->playbin, GST_STATE_PAUSED);
    if (ret == GST_STATE_CHANGE_ASYNC)
        ret = gst_element_get_state (s->playbin, NULL, NULL, PREROLL_TIMEOUT);
    if (ret == GST_STATE_CHANGE_FAILURE)
    {
        LOG (1, "(%d) cannot be opened", handle);
        close_slot (env, s);
        slot_unref (s);
        return 0;
    }
    g_mutex_lock (&s->lock);
    s->prerolled = TRUE;
    g_mutex_unlock (&s->lock);
    if (s->start_time > 0)
    {
        seek (s, s->rate, s->start_time);
        gst_element_get_state (s->playbin, NULL, NULL, PREROLL_TIMEOUT);
    }
    slot_unref (s);
    return 1;
}

static jint set_state (jint handle, GstState state)
{
    Slot *s = slot_get (handle);
    jint ok;
    if (!s)
        return 0;
    ok = gst_element_set_state (s->playbin, state) != GST_STATE_CHANGE_FAILURE;
    slot_unref (s);
    return ok;
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeStart (JNIEnv *env, jclass cls, jint handle)
{
    return set_state (handle, GST_STATE_PLAYING);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeStop (JNIEnv *env, jclass cls, jint handle)
{
    return set_state (handle, GST_STATE_PAUSED);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeClose (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    if (!s)
        return 0;
    close_slot (env, s);
    slot_unref (s);
    return 1;
}

JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativeRunMainLoop (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    GstBus *bus;
    GSource *watch;
    gboolean stopped;
    if (!s)
        return;
    g_mutex_lock (&s->lock);
    stopped = s->loop_stopped;
    g_mutex_unlock (&s->lock);
    if (!stopped)
    {
        s->loop_env = env;
        bus = gst_element_get_bus (s->playbin);
        watch = gst_bus_create_watch (bus);
        g_source_set_callback (watch, (GSourceFunc) on_bus, s, NULL);
        g_source_attach (watch, s->context);
        LOG (4, "(%d) main loop running", handle);
        g_main_loop_run (s->loop);
        g_source_destroy (watch);
        g_source_unref (watch);
        gst_object_unref (bus);
        LOG (4, "(%d) main loop ended", handle);
    }
    slot_unref (s);
}

JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativeStopMainLoop (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    if (!s)
        return;
    stop_loop (s);
    slot_unref (s);
}

JNIEXPORT jlong JNICALL Java_media_content_unknown_Handler_nativeGetMediaTime (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    gint64 position = -1;
    if (!s)
        return -1;
    if (!gst_element_query_position (s->playbin, GST_FORMAT_TIME, &position) || position < 0)
        position = -1;
    slot_unref (s);
    return position;
}

/* The media's duration; without one, an estimate from the HTTP length and the bytes read so far. */
JNIEXPORT jlong JNICALL Java_media_content_unknown_Handler_nativeGetDuration (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    gint64 duration = -1, position = 0, bytes_read;
    if (!s)
        return -1;
    if (!gst_element_query_duration (s->playbin, GST_FORMAT_TIME, &duration) || duration <= 0)
    {
        duration = -1;
        bytes_read = s->bytes_read;
        if (s->bytes_total > 0 && bytes_read > 0 &&
            gst_element_query_position (s->playbin, GST_FORMAT_TIME, &position) && position > 0)
            duration = (gint64) ((double) position * s->bytes_total / MIN (bytes_read, s->bytes_total));
    }
    slot_unref (s);
    return duration;
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeSetMediaTime (JNIEnv *env, jclass cls, jint handle, jlong time)
{
    Slot *s = slot_get (handle);
    jint ok;
    if (!s)
        return 0;
    ok = seek (s, s->rate, time);
    slot_unref (s);
    return ok;
}

/* rate > 0: seek with that rate from the current position; 0: pause. */
JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeSetRate (JNIEnv *env, jclass cls, jint handle, jfloat rate, jlong mediaTime)
{
    Slot *s = slot_get (handle);
    gint64 position;
    jint ok = 0;
    if (!s)
        return 0;
    if (rate == 0)
        ok = gst_element_set_state (s->playbin, GST_STATE_PAUSED) != GST_STATE_CHANGE_FAILURE;
    else if (rate > 0)
    {
        if (!gst_element_query_position (s->playbin, GST_FORMAT_TIME, &position) || position < 0)
            position = MAX (mediaTime, 0);
        ok = seek (s, rate, position);
        if (ok)
            s->rate = rate;
    }
    slot_unref (s);
    return ok;
}

JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativeSetStartTime (JNIEnv *env, jclass cls, jint handle, jlong time)
{
    Slot *s = slot_get (handle);
    gboolean prerolled;
    if (!s)
        return;
    g_mutex_lock (&s->lock);
    s->start_time = time;
    prerolled = s->prerolled;
    g_mutex_unlock (&s->lock);
    if (prerolled)
        seek (s, s->rate, time);
    slot_unref (s);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_Handler_nativeSetMediaBytesDuration (JNIEnv *env, jclass cls, jint handle, jlong size)
{
    Slot *s = slot_get (handle);
    if (!s)
        return 0;
    s->bytes_total = size;
    LOG (4, "(%d) media length %" G_GINT64_FORMAT " bytes", handle, (gint64) size);
    slot_unref (s);
    return 1;
}

JNIEXPORT jfloat JNICALL Java_media_content_unknown_Handler_nativeSetBalance (JNIEnv *env, jclass cls, jint handle, jfloat balance)
{
    Slot *s = slot_get (handle);
    gfloat set = 0;
    if (!s)
        return 0;
    if (s->panorama)
    {
        g_object_set (s->panorama, "panorama", CLAMP (balance, -1.0f, 1.0f), NULL);
        g_object_get (s->panorama, "panorama", &set, NULL);
    }
    slot_unref (s);
    return set;
}

/*------------------------------------------------------------ GSTGainControl */

JNIEXPORT jfloat JNICALL Java_media_content_unknown_GSTGainControl_nativeGetLevel (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    gdouble volume = -1;
    if (!s)
        return -1;
    g_object_get (s->playbin, "volume", &volume, NULL);
    slot_unref (s);
    return (jfloat) volume;
}

JNIEXPORT jint JNICALL Java_media_content_unknown_GSTGainControl_nativeSetLevel (JNIEnv *env, jclass cls, jint handle, jfloat level)
{
    Slot *s = slot_get (handle);
    if (!s)
        return 0;
    g_object_set (s->playbin, "volume", (gdouble) level, NULL);
    slot_unref (s);
    return 1;
}

/*------------------------------------------------------------ video */

static jint pack_size (jint handle, gboolean original)
{
    Slot *s = slot_get (handle);
    int w, h;
    if (!s)
        return 0;
    g_mutex_lock (&s->lock);
    if (original)
    {
        w = s->orig_w;
        h = s->orig_h;
    }
    else
        output_size (s, &w, &h);
    g_mutex_unlock (&s->lock);
    slot_unref (s);
    return (w << 16) | h;
}

/* Sets the output size that frames are scaled to. Returns the slot, referenced, or NULL. */
static Slot *set_output_size (jint handle, int w, int h)
{
    Slot *s = slot_get (handle);
    GstCaps *caps;
    if (!s || w <= 0 || h <= 0)
        return s;
    g_mutex_lock (&s->lock);
    s->out_w = w;
    s->out_h = h;
    g_mutex_unlock (&s->lock);
    caps = gst_caps_new_simple ("video/x-raw", "format", G_TYPE_STRING, "xRGB",
                                "width", G_TYPE_INT, w, "height", G_TYPE_INT, h, NULL);
    g_object_set (s->capsfilter, "caps", caps, NULL);
    gst_caps_unref (caps);
    return s;
}

JNIEXPORT jint JNICALL Java_media_content_unknown_GSTVideoComponentFX_nativeGetVideoSize (JNIEnv *env, jclass cls, jint handle)
{
    return pack_size (handle, FALSE);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_GSTVideoComponentFX_nativeGetOriginalVideoSize (JNIEnv *env, jclass cls, jint handle)
{
    return pack_size (handle, TRUE);
}

JNIEXPORT void JNICALL Java_media_content_unknown_GSTVideoComponentFX_nativeSetVideoBounds (JNIEnv *env, jclass cls, jint handle, jint x, jint y, jint w, jint h)
{
    Slot *s = set_output_size (handle, w, h);
    if (s)
        slot_unref (s);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_GSTVideoComponentAWT_nativeGetVideoSize (JNIEnv *env, jclass cls, jint handle)
{
    return pack_size (handle, FALSE);
}

JNIEXPORT jint JNICALL Java_media_content_unknown_GSTVideoComponentAWT_nativeGetOriginalVideoSize (JNIEnv *env, jclass cls, jint handle)
{
    return pack_size (handle, TRUE);
}

/* Also places the native video layer: an override-redirect window at these screen coordinates. */
JNIEXPORT void JNICALL Java_media_content_unknown_GSTVideoComponentAWT_nativeSetVideoBounds (JNIEnv *env, jclass cls, jint handle, jint x, jint y, jint w, jint h)
{
    Slot *s = set_output_size (handle, w, h);
    GstSample *sample;
    if (!s)
        return;
    g_mutex_lock (&x_lock);
    if (!video_dpy_tried)
    {
        video_dpy_tried = TRUE;
        video_dpy = XOpenDisplay (NULL);
        if (!video_dpy)
            LOG (2, "no display, no video layer");
    }
    if (video_dpy && w > 0 && h > 0)
    {
        if (!s->window)
        {
            XSetWindowAttributes attributes;
            attributes.override_redirect = True;
            attributes.background_pixel = BlackPixel (video_dpy, DefaultScreen (video_dpy));
            s->window = XCreateWindow (video_dpy, DefaultRootWindow (video_dpy), x, y, w, h, 0, CopyFromParent,
                                       InputOutput, CopyFromParent, CWOverrideRedirect | CWBackPixel, &attributes);
            XMapRaised (video_dpy, s->window);
        }
        else
        {
            XMoveResizeWindow (video_dpy, s->window, x, y, w, h);
            XRaiseWindow (video_dpy, s->window);
        }
        s->win_w = w;
        s->win_h = h;
        XSync (video_dpy, False);
    }
    g_mutex_unlock (&x_lock);
    sample = latest_frame (s);
    if (sample)
    {
        show_in_window (s, sample);
        gst_sample_unref (sample);
    }
    slot_unref (s);
}

/* A Buffer over a direct buffer at the output size, refreshed in place with each new frame while the
 * size stays; null before the first frame. */
JNIEXPORT jobject JNICALL Java_media_content_unknown_Handler_nativeGetFrame (JNIEnv *env, jclass cls, jint handle)
{
    Slot *s = slot_get (handle);
    jobject result = NULL, bytes, wrapper;
    jclass buffer_class;
    GstVideoInfo info;
    int w, h;
    if (!s)
        return NULL;
    g_mutex_lock (&s->lock);
    output_size (s, &w, &h);
    if (s->frame && w > 0 && h > 0)
    {
        if (!s->jbuf || s->jbuf_w != w || s->jbuf_h != h)
        {
            jclass byte_buffer = (*env)->FindClass (env, "java/nio/ByteBuffer");
            bytes = (*env)->CallStaticObjectMethod (env, byte_buffer,
                (*env)->GetStaticMethodID (env, byte_buffer, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"), w * h * 4);
            buffer_class = (*env)->FindClass (env, "com/sun/media/nio/Buffer");
            wrapper = (*env)->NewObject (env, buffer_class,
                (*env)->GetMethodID (env, buffer_class, "<init>", "(Ljava/nio/ByteBuffer;)V"), bytes);
            if (s->jbuf)
                (*env)->DeleteGlobalRef (env, s->jbuf);
            s->jbuf = (*env)->NewGlobalRef (env, wrapper);
            s->jbuf_data = (*env)->GetDirectBufferAddress (env, bytes);
            s->jbuf_w = w;
            s->jbuf_h = h;
            if (frame_info (s->frame, &info) && info.width == w && info.height == h)
                copy_frame (s->frame, &info, s->jbuf_data);
        }
        result = (*env)->NewLocalRef (env, s->jbuf);
    }
    g_mutex_unlock (&s->lock);
    slot_unref (s);
    return result;
}

/* Copies the latest frame: 4 bytes a pixel as ARGB ints, or 3 as RGB bytes. */
static jarray copy_latest (JNIEnv *env, jint handle, gboolean argb)
{
    Slot *s = slot_get (handle);
    GstSample *sample = s ? latest_frame (s) : NULL;
    GstVideoInfo info;
    guint8 *pixels;
    jarray result = NULL;
    int i, n;
    if (s)
        slot_unref (s);
    if (!sample)
        return NULL;
    if (frame_info (sample, &info))
    {
        n = info.width * info.height;
        pixels = g_malloc ((gsize) n * 4);
        copy_frame (sample, &info, pixels);
        if (argb)
        {
            for (i = 0; i < n; i++)
                ((guint32 *) pixels)[i] = GUINT32_FROM_BE (((guint32 *) pixels)[i]) | 0xff000000;
            result = (*env)->NewIntArray (env, n);
            if (result)
                (*env)->SetIntArrayRegion (env, result, 0, n, (jint *) pixels);
        }
        else
        {
            for (i = 0; i < n; i++)
                memmove (pixels + i * 3, pixels + i * 4 + 1, 3);
            result = (*env)->NewByteArray (env, n * 3);
            if (result)
                (*env)->SetByteArrayRegion (env, result, 0, n * 3, (jbyte *) pixels);
        }
        g_free (pixels);
    }
    gst_sample_unref (sample);
    return result;
}

JNIEXPORT jintArray JNICALL Java_media_content_unknown_Handler_nativeGetFrame_1sRGB (JNIEnv *env, jclass cls, jint handle)
{
    return copy_latest (env, handle, TRUE);
}

JNIEXPORT jbyteArray JNICALL Java_media_content_unknown_Handler_nativeGetFrame_1RGB (JNIEnv *env, jclass cls, jint handle)
{
    return copy_latest (env, handle, FALSE);
}

/* Draws the latest frame scaled to w x h at (x, y) of the visual component's Frame, inside the clip,
 * which is relative to the component, through JAWT. */
JNIEXPORT void JNICALL Java_media_content_unknown_Handler_nativePaintFrame (JNIEnv *env, jclass cls, jint handle,
    jint x, jint y, jint w, jint h, jint clipX, jint clipY, jint clipW, jint clipH)
{
    static jboolean (JNICALL *get_awt) (JNIEnv *, JAWT *);
    Slot *s = slot_get (handle);
    GstSample *sample = s ? latest_frame (s) : NULL;
    jobject player, comp;
    jclass frame_class = (*env)->FindClass (env, "java/awt/Frame");
    JAWT awt;
    JAWT_DrawingSurface *ds;
    JAWT_DrawingSurfaceInfo *dsi;

    if (s)
        slot_unref (s);
    if (!sample || w <= 0 || h <= 0)
        goto done;
    if (!get_awt)
    {
        jclass system = (*env)->FindClass (env, "java/lang/System");
        jstring home = (*env)->CallStaticObjectMethod (env, system,
            (*env)->GetStaticMethodID (env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;"),
            (*env)->NewStringUTF (env, "java.home"));
        const char *chars = (*env)->GetStringUTFChars (env, home, NULL);
        gchar *path = g_strconcat (chars, "/lib/libjawt.so", NULL);
        void *lib = dlopen (path, RTLD_NOW);
        (*env)->ReleaseStringUTFChars (env, home, chars);
        g_free (path);
        if (lib)
            get_awt = (jboolean (JNICALL *) (JNIEnv *, JAWT *)) dlsym (lib, "JAWT_GetAWT");
        if (!get_awt)
        {
            LOG (1, "cannot load JAWT");
            goto done;
        }
    }
    /* JAWT works on the heavyweight Frame that holds the component, never on the component. */
    player = (*env)->CallStaticObjectMethod (env, handler_class, m_get_player, handle);
    if (!player)
        goto done;
    comp = (*env)->GetObjectField (env, player,
        (*env)->GetFieldID (env, handler_class, "gstVisualComponent", "Ljava/awt/Component;"));
    while (comp && !(*env)->IsInstanceOf (env, comp, frame_class))
        comp = (*env)->CallObjectMethod (env, comp,
            (*env)->GetMethodID (env, (*env)->FindClass (env, "java/awt/Component"), "getParent", "()Ljava/awt/Container;"));
    if (!comp)
        goto done;

    awt.version = JAWT_VERSION_1_4;
    if (!get_awt (env, &awt) || !(ds = awt.GetDrawingSurface (env, comp)))
        goto done;
    if (!(ds->Lock (ds) & JAWT_LOCK_ERROR))
    {
        if ((dsi = ds->GetDrawingSurfaceInfo (ds)))
        {
            JAWT_X11DrawingSurfaceInfo *xi = dsi->platformInfo;
            draw_frame (xi->display, xi->drawable, sample, x, y, w, h, x + clipX, y + clipY, clipW, clipH);
            ds->FreeDrawingSurfaceInfo (dsi);
        }
        ds->Unlock (ds);
    }
    awt.FreeDrawingSurface (ds);
done:
    if (sample)
        gst_sample_unref (sample);
}
