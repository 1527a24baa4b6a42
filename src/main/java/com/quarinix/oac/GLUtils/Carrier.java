package com.quarinix.oac.GLUtils;

/** The carrier that Device holds and hands out; it carries no data of its own here. */
public class Carrier {
}
