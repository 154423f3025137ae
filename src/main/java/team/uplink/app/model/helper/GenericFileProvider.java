package team.uplink.app.model.helper;

import androidx.core.content.FileProvider;

/**
 * providing a GenericFileProvider
 */
public class GenericFileProvider extends FileProvider {}
