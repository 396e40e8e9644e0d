package app.lansator.adapter;

/**
 * Final class with no members; it holds no state and has no behaviour.
 */
public final class LinhasAdapter$$ExternalSyntheticBackport0 {}
