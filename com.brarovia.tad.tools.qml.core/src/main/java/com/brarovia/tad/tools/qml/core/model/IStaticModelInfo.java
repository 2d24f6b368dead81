package com.brarovia.tad.tools.qml.core.model;

/**
 * The built-in type information of a framework version, loaded once and shared by the model infos
 * of all files.
 */
public interface IStaticModelInfo {
}
