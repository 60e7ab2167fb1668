package com.milaren.core.api;

/** Interface for the world. */
public interface World extends BaseComponent {}
