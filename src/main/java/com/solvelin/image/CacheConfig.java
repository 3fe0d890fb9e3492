/*
 * Holds a cache's folder name, fixed at construction, and a byte limit that is set afterwards and
 * stays 0 unless set.
 */
package com.solvelin.image;

/**
 * Settings of one {@link DiskCache}: the name of its folder under the external cache directory and
 * its size limit.
 */
public class CacheConfig {
	public final String name;
	/** The most bytes the cache folder may hold. */
	public int cacheSize;

	public CacheConfig(String name) {
		this.name = name;
	}
}
