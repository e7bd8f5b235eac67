// Stand-in for DTM query scopes: the objects made by this node, or those of the whole cluster (this JVM).
package com.kabira.platform;

public enum QueryScope { QUERY_LOCAL, QUERY_CLUSTER }
