package app.playback;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.priraro.hummingbird.services.AudioService;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages an instance of
 * a MediaBrowserCompat, exposing methods around playing the
 * App audio
 * <p/>
 * In MediaBrowserCompat terms,
 * this equates to managing options on the Transport Controls
 * and responding to/requesting changes from the MediaSessionCompat,
 * via the MediaControllerCompat
 * <p/>
 */
public class MediaBrowserManager {

   private static final String TAG = "MediaBrowserManager";
   private final Context context;
   private final PlaybackSnapshot holder;
   private final List<PlaybackListener> listeners =
         new ArrayList<>();
   private final ConnectionCallback connectionCallback = new ConnectionCallback();
   private final ControllerCallback controllerCallback = new ControllerCallback();
   private final SubscriptionCallback subscriptionCallback =
         new SubscriptionCallback();
   private MediaControllerCompat controller;
   private MediaBrowserCompat browser;

   public MediaBrowserManager(Context context) {
      this.context = context;
      holder = new PlaybackSnapshot();
   }

   /**
    * Empties the snapshot and tells every listener the playback state is now null.
    */
   private void clearState() {
      holder.clear();

      notifyListeners(new ListenerAction() {
         @Override
         public void invoke(PlaybackListener listener) {
            listener.onPlaybackStateChanged(null);
         }
      });
   }

   public void addListener(PlaybackListener listener) {
      // Null is ignored, but a listener added twice stays in the list twice and is notified twice.
      if (listener != null) {
         listeners.add(listener);
      }
   }

   public void subscribe() {
      // Needs connect() first; before that browser is null and this throws.
      browser.subscribe(browser.getRoot(), subscriptionCallback);
   }

   /**
    * Null until the connection callback creates the controller, and again after disconnect.
    */
   public MediaControllerCompat.TransportControls getTransportControls() {
      if (this.controller != null) {
         return this.controller.getTransportControls();
      } else {
         return null;
      }
   }

   public void connect() {
      // At most one browser per manager; further calls do nothing while the field is set.
      if (browser == null) {
         browser = new MediaBrowserCompat(context, new ComponentName(context,
               AudioService.class), connectionCallback, null);

         browser.connect();
      }
   }

   public void disconnect() {
      // The callback is unregistered before the controller is dropped, so it stops receiving
      // updates.
      if (this.controller != null) {
         this.controller.unregisterCallback(controllerCallback);
         this.controller = null;
      }
      // The browser is released and cleared whenever one exists, so connect() can build a new
      // one.
      if (this.browser != null) {
         this.browser.disconnect();
         this.browser = null;
      }
      // Runs even when nothing was connected, so listeners always get a null state here.
      clearState();
   }

   /**
    * Handy, it helps us iterate through each listener and apply the
    * action without
    * duplicating the null-checks or exception handling
    * everywhere
    */
   public void notifyListeners(ListenerAction action) {
      // Iterate over a copy so failing listeners can be removed safely.
      for (PlaybackListener listener : new ArrayList<>(this.listeners)) {
         if (listener != null) {
            // A listener that throws is removed for good, and the remaining listeners are still
            // called.
            try {
               action.invoke(listener);
            } catch (Exception rte) {
               removeListener(listener);
            }
         }
      }
   }

   public void removeListener(PlaybackListener listener) {
      // Removes only one occurrence of a listener that was added more than once.
      if (listener != null && listeners.contains(listener)) {
         listeners.remove(listener);
      }
   }

   /**
    * Defines an 'action' to be executed on a
    * MediaBrowserManager.PlaybackListener
    * This way, the iterating, default null-checking behaviour
    * in notifyListeners never
    * needs duplicating, and calling code can be more succinct
    */
   public interface ListenerAction {
      void invoke(PlaybackListener listener);
   }

   /**
    * An Listener for remote state changes
    */
   public static abstract class PlaybackListener {
      public void onControllerReady(MediaControllerCompat controller) {
      }

      public void onMetadataChanged(MediaMetadataCompat mediaMetadata) {
      }

      public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
      }
   }

   /**
    * A quick wrapper for the MetadataCompat and PlaybackStateCompats
    * so that
    * we won't need to duplicate the same behaviour for every
    * new listener, and
    * can instead iterate through them
    */
   public class PlaybackSnapshot {
      private MediaMetadataCompat metadata;
      private PlaybackStateCompat playbackState;

      public MediaMetadataCompat getMetadata() {
         return metadata;
      }

      public void clear() {
         playbackState = null;
         metadata = null;
      }

      public void setMetadata(MediaMetadataCompat newValue) {
         metadata = newValue;
      }

      public void setPlaybackState(PlaybackStateCompat value) {
         playbackState = value;
      }
   }

   public class ControllerCallback extends MediaControllerCompat.Callback {
      @Override
      public void onPlaybackStateChanged(final PlaybackStateCompat state) {
         holder.setPlaybackState(state);

         notifyListeners(new ListenerAction() {
            @Override
            public void invoke(PlaybackListener listener) {
               listener.onPlaybackStateChanged(state);
            }
         });
      }

      @Override
      public void onMetadataChanged(final MediaMetadataCompat metadata) {
         // A repeat of the stored media id neither replaces the stored metadata nor reaches
         // listeners.
         if (isSameMediaId(metadata, holder.getMetadata())) {
            Log.d(TAG, "onMetadataChanged: Filtering out needless onMetadataChanged() update");
            return;
         }
         holder.setMetadata(metadata);

         notifyListeners(new ListenerAction() {
            @Override
            public void invoke(PlaybackListener listener) {
               listener.onMetadataChanged(metadata);
            }
         });
      }

      private boolean isSameMediaId(
            MediaMetadataCompat a, MediaMetadataCompat b) {
         // Repeated metadata updates for the same media id are filtered out.
         if (a != null && b != null) {
            return b.getString("android.media.metadata.MEDIA_ID").equals(a.getString("android.media.metadata.MEDIA_ID"));
         } else {
            return false;
         }
      }

      @Override
      public void onSessionDestroyed() {
         // Listeners receive a null state twice: once from clearState and once from
         // onPlaybackStateChanged.
         clearState();

         onPlaybackStateChanged(null);
      }
   }

   public class SubscriptionCallback extends MediaBrowserCompat.SubscriptionCallback {
      @Override
      public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
         // Relies on controller having been set by the connection callback before subscribe is
         // called.
         for (final MediaBrowserCompat.MediaItem margeItem : children) {
            controller.addQueueItem(margeItem.getDescription());
         }
         controller.getTransportControls().prepare();
      }
   }

   public class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
      @Override
      public void onConnected() {
         try {
            // The callback is registered first; the current metadata and state are then pushed
            // through it, so the snapshot and listeners start with existing values.
            controller = new MediaControllerCompat(context,
                  browser.getSessionToken());
            controller.registerCallback(controllerCallback);

            controllerCallback.onMetadataChanged(controller.getMetadata());
            controllerCallback.onPlaybackStateChanged(controller.getPlaybackState());

            notifyListeners(new ListenerAction() {
               @Override
               public void invoke(PlaybackListener listener) {
                  listener.onControllerReady(controller);
               }
            });
         } catch (Exception rte) {
            Log.d(TAG, String.format("onConnected: Problem: %s",
                  rte.toString()));

            throw new RuntimeException(rte);
         }

         // Subscribes only after the controller exists, because onChildrenLoaded uses it.
         subscribe();
      }
   }
}
