package com.dorderix.otnav.utils.migration;

//Notifies the caller of the Navi folder migration about its outcome
public interface MigrationNaviFolderListener {
    //The Navi and NaviMaps folders were migrated
    void onMigrationCompleted();

    //The old NaviMaps folder could not be deleted and has to be deleted by the user
    void onNeedPermissionsDeleteNaviMapsManually(String sNaviMapsPath);

    //There is not enough space to start the migration to the given path
    void onNotEnoughSpace(String path, double requiredSpace);

    //The migration ran out of space while copying to the given path
    void onMoreSpaceIsRequired(String sPath, double requiredSpace);
}
