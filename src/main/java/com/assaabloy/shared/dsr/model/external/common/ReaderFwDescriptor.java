package com.assaabloy.shared.dsr.model.external.common;

/**
 * The reader firmware part of a reader profile. It carries no settings of its own.
 */
public class ReaderFwDescriptor {
}
