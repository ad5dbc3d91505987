package com.valsadex.misc;

public final class EmptyMarker{
}
