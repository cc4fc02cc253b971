package com.cyrotia.mtg.model.json;

import com.cyrotia.mtg.model.misc.NodeIndex;

import java.util.Map;

/**
 * Helper class for json parsing: what each node holds, by node id.
 */
public class NodeIndexDoc {

	public Map<String, NodeIndex> nodeIndex;
}
