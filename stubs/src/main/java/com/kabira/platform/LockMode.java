// Stand-in for DTM lock modes; transactions already run one at a time, so a mode only documents intent.
package com.kabira.platform;

public enum LockMode { NOLOCK, READLOCK, WRITELOCK }
