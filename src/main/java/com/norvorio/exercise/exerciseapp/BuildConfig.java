package com.norvorio.exercise.exerciseapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvorio.exercise.exerciseapp.blemulti.ko";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "blemultiKo";
  public static final int VERSION_CODE = 26;
  public static final String VERSION_NAME = "2.2.12-blemulti-ko";
  // Fields from product flavor: blemulti
  public static final String FLAVOR_bluetooth = "blemulti";
  // Fields from product flavor: ko
  public static final String FLAVOR_lang = "ko";
}
