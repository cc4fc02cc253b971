/*
 * Receives LoadedResult events for HapticFeedback; onEvent does nothing.
 */
package app.player;

import events2.Callback;
import events2.LoadedResult;

public final class RouteProgressListener implements Callback<LoadedResult> {
  @Override
  public void onEvent(LoadedResult e) {
  }
}
