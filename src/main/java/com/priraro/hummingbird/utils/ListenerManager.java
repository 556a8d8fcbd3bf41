/*
 * Keeps a public listener list and sends each listener an update code in insertion order, with
 * null item id and zero duration.
 */
package com.priraro.hummingbird.utils;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager {

  public List<Listener> listeners = new ArrayList<Listener>();

  public void notifyListeners(int updateCode) {
    for (Listener listener : listeners) {
      listener.onUpdate(updateCode, null, 0);
    }
  }

  public interface Listener {
    void onUpdate(int updateCode, String itemId, int mediaDuration);
  }
}
