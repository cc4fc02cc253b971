package alverel;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.mtg.model.misc.PoiTagIndex;

import java.util.ArrayList;
import java.util.List;

import index.SpatialNode;

/**
 * Poi utils.
 */
public final class PoiUtils {

  /**
   * Returns the last value reached when stepping from {@code offset} towards {@code min}
   * by {@code step}.
   */
  public static final int alignToStep(int offset, int min, int step) {
    // When offset is already at or past min in the step direction, min is returned unchanged.
    if (step > 0) {
      if (offset < min) {
        // Java's % keeps the dividend's sign (-1 % 3 == -1), so remainders are shifted into [0,
        // step).
        int endMod = min % step;
        int endRem = endMod < 0 ? endMod + step : endMod;
        int startMod = offset % step;
        int diff = (endRem - (startMod < 0 ? startMod + step : startMod)) % step;
        // Result is the largest value ≤ min with the same remainder as offset. For offset 0, min
        // 10, step 3, the result is 9.
        min -= diff < 0 ? diff + step : diff;
      }
    } else {
      // Only a step of zero reaches this throw.
      if (step >= 0) {
        throw new IllegalArgumentException("Step is zero.");
      }
      if (offset > min) {
        int negStep = -step;
        int startMod = offset % negStep;
        int startRem = startMod < 0 ? startMod + negStep : startMod;
        int endMod = min % negStep;
        int diff = (startRem - (endMod < 0 ? endMod + negStep : endMod)) % negStep;
        // Result is the smallest value ≥ min matching offset. For offset 10, min 0, step -3, the
        // result is 1.
        min += diff < 0 ? diff + negStep : diff;
      }
    }
    return min;
  }

  public <N extends SpatialNode<?, ?, N>> void splitLargeNodes(N node, boolean shouldExpand) {
    // Nodes of size 500 or less end the recursion, and their subtrees are left untouched.
    if (node.getSize() <= 500) return;
    // Expand and collapse alternate with each level of depth.
    if (shouldExpand) {
      node.splitOnX();
    } else {
      node.splitOnY();
    }
    List<N> children = node.getChildren();
    for (N child : children) {
      splitLargeNodes(child, !shouldExpand);
    }
  }

/** Converts dp to pixels */
public static int dpToPx(float dp) {
  DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
  float dpi = metrics.densityDpi;
  // 160 dpi is the baseline, so 10 dp at 480 dpi gives 30 px. Uses the system display metrics, not
  // an app context.
  int px = Math.round(dp * (dpi / 160));
  return px;
}

/**
 * All poi ids in the sights branches of poi tree index.
 */
public static List getPoiIdsWithIcons() {
  List sightIds = new ArrayList();
  // Returns a new list on every call.
  sightIds.addAll(PoiUtils.getDefaultTagIndex().getAllPoiIds());
  return sightIds;
}

/**
 * Returns the "sight" child tag of the filter poi cache if it exists,
 * the filter poi cache itself otherwise.
 */
public static PoiTagIndex getDefaultTagIndex() {
  PoiTagIndex rootTagIndex = AppData.getInstance().getFilterPoiCache();
  // The filter poi cache must not be null. Without a "sight" child, the whole cache is used.
  PoiTagIndex sightRoot = rootTagIndex.getChildTag("sight");
  return sightRoot != null ? sightRoot : rootTagIndex;
}

/**
 * Copies the hint of the nearest parent of {@code view} that provides one to
 * {@code outAttrs.hintText} if {@code outAttrs.hintText} is not already assigned and
 * {@code inputConnection} is not {@code null}.
 */
public static InputConnection setHintFromParent(InputConnection inputConnection,
                                                EditorInfo outAttrs, View view) {
  // A hint that is already set is never overwritten, and a null connection is returned as is.
  if (inputConnection == null || outAttrs.hintText != null) {
    return inputConnection;
  }
  // The walk stops at the first parent that is not a View, and the nearest WithHint parent wins.
  for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
    if (parent instanceof WithHint) {
      outAttrs.hintText = ((WithHint)parent).getHint();
      break;
    }
  }
  return inputConnection;
}
}
