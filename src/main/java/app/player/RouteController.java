package app.player;

import android.location.Location;

import app.location.LocationListener2;
import app.poi.LabelledItem;
import routing.CustomRouteRunner;
import app.state.HeadsetListener;
import app.state.ScreenListener;
import events2.Callback;
import events2.CodeMessageResult;
import events2.Event3;
import events2.IdleResult;
import events2.LoadedResult;
import events2.RouteModeResult;
import logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class supplies public API for navigation on the route
 *
 */
public final class RouteController implements HeadsetListener, ScreenListener, LocationListener2 {
  // for synchronized singleton creation
  public static volatile RouteController instance = null;
  // current navigation engine
  public NavigationManager engine = null;
  /**
   * Starts as FINISH_REACHED. Only a LoadedResult with loaded set makes it INPROGRESS, and an
   * IdleResult sets it back.
   */
  public RouteState state = RouteState.FINISH_REACHED;

  /**
   * @return an object for dynamic data querying, held by core engine
   * @see PoiRegistry
   */
  public PoiRegistry.PoiQuery getNavigationInfo() {
    // engine stays null until startRoute has run.
    if (engine != null) {
      return engine.poiRegistry.createQuery();
    }
    return null;
  }

  /**
   * @return an editor of the engine's POI registry
   */
  public PoiRegistry.Editor getEditor() {
    // engine stays null until startRoute has run.
    if (engine != null) {
      return engine.poiRegistry.new Editor();
    }
    return null;
  }

  /**
   * List of listeners which can be added to the controller
   */
  public HashMap listeners = new HashMap();
  public Callback<CodeMessageResult> pendingListener;
  // the user-made route chosen last, set by RouteActivity
  public CustomRouteRunner customRoute;

  public <T extends Event3> void dispatchEvent(T event) {
    // Listeners are looked up by the exact event class, so a listener registered for a supertype
    // does not receive subclass events.
    List<Callback> list = (List<Callback>) listeners.get(event.getClass());
    if (list != null) {
      for (Callback p : list) {
      }
      for (Callback p : list) {
        // A listener that throws is logged and skipped, and the rest of the list is still called.
        try {
          p.onEvent(event);
        } catch (Exception e) {
          Logger2.error("RouteController", "call listener error: " +
                  (p != null ? p.getClass().getName() : " listener is null!!!"), e);
        }
      }
    }
  }

  /**
   * Engine should be initialized and prepared in this method
   */
  public void startRoute(LabelledItem dataProvider) {
    // Each call replaces any previous engine. The tracker is fetched after the data source has
    // been assigned.
    engine = new NavigationEngine(this);
    engine.dataSource = dataProvider;
    engine.activeTracker = engine.getTracker();
  }

  @Override
  public void onLocation(Location location, boolean mock) {
    if (engine != null) {
      engine.onLocationChanged(location);
    }
  }

  @Override
  public void onHeadsetPlugged() {
  }

  @Override
  public void onHeadsetUnplugged() {
  }

  @Override
  public void onScreenOff() {
    // Activate pending listener
    if (pendingListener != null) {
      // addListener ignores duplicates, so repeated screen-off events register the pending
      // listener only once.
      addListener(CodeMessageResult.class, pendingListener);
    }
  }

  @Override
  public void onScreenOn() {
    // remove pending listener
    if (pendingListener != null) {
      removeListener(CodeMessageResult.class, pendingListener);
    }
  }

  /**
   * GetInstance.
   */
  public static RouteController getInstance() {
    // Double-checked locking relies on instance being volatile, so no thread sees a partly built
    // controller.
    if (instance == null) {
      synchronized (RouteController.class) {
        if (instance == null) {
          instance = new RouteController();
        }
      }
    }
    return instance;
  }

  public enum RouteState {
    INPROGRESS, FINISH_REACHED
  }

  /**
   * constructor
   */
  public RouteController() {
    super();
    // These state listeners are added at construction, so they run before any listener added later
    // for the same event.
    addListener(IdleResult.class, new Callback<IdleResult>() {
      @Override
      public void onEvent(IdleResult e) {
        state = RouteState.FINISH_REACHED;
      }
    });
    addListener(LoadedResult.class, new Callback<LoadedResult>() {
      @Override
      public void onEvent(LoadedResult e) {
        if (e.loaded) {
          state = RouteState.INPROGRESS;
        }
      }
    });
  }

  /**
   * Add listener.
   *
   * @param cls
   *          the cls
   * @param listener
   *          the listener
   */
  public <T extends Event3> void addListener(Class<T> cls, Callback<T> listener) {
    List<Callback<T>> list = (List<Callback<T>>) listeners.get(cls);
    if (list == null) {
      list = new ArrayList<Callback<T>>();
      listeners.put(cls, list);
    }
    // Duplicates are detected with equals, so the same callback added twice is called once per
    // event.
    if (!list.contains(listener)) {
      list.add(listener);
    }
  }

  /**
   * Remove.
   *
   * @param cls
   *          the cls
   * @param listener
   *          the listener
   */
  public <T extends Event3> void removeListener(Class<T> cls, Callback<T> listener) {
    List<Callback<T>> list = (List<Callback<T>>) listeners.get(cls);
    if (list != null) {
      // Removing an unregistered listener does nothing. An emptied list stays in the map.
      list.remove(listener);
    }
  }

  /**
   * @return RouteMode - object that can return details about route mode to the user
   */
  public RouteModeResult.RouteMode getProgress() {
    // Needs startRoute to have run, because engine is null before that.
    return engine.getPlaybackState();
  }
}
