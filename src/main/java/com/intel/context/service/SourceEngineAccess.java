package com.intel.context.service;

/**
 * Handed in by the CAC with init.
 */
public interface SourceEngineAccess {
}
