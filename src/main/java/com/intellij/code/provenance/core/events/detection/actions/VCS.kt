/*
 * Lists IDE action ids for version-control, patch, shelf and directory-diff operations, each
 * paired with a text key string. In every entry the key is the id wrapped as "action.<id>.text",
 * and each constant's name is the id with its dots removed.
 */
package com.intellij.code.provenance.core.events.detection.actions

/**
 * Both strings are stored exactly as given, so a new constant must spell its id to match the
 * registered action, with the key derived from it as in the other entries.
 */
enum class VCS(
    val actionId: String,
    val actionText: String,
) {
    ChangesViewApplyPatch(
        "ChangesView.ApplyPatch",
        "action.ChangesView.ApplyPatch.text"
    ),
    ChangesViewRevert(
        "ChangesView.Revert",
        "action.ChangesView.Revert.text"
    ),
    ChangesViewShelve(
        "ChangesView.Shelve",
        "action.ChangesView.Shelve.text"
    ),
    ChangesViewRevertFiles(
        "ChangesView.RevertFiles",
        "action.ChangesView.RevertFiles.text"
    ),
    ChangesViewRemoveChangeList(
        "ChangesView.RemoveChangeList",
        "action.ChangesView.RemoveChangeList.text"
    ),
    ChangesViewRemoveDeleted("ChangesView.RemoveDeleted", "action.ChangesView.RemoveDeleted.text"),
    CommittedChangesRevert("CommittedChanges.Revert", "action.CommittedChanges.Revert.text"),
    /**
     * The Frontend entries have ids of three or four dot-separated segments. The naming rule still
     * holds, for example Frontend.ChangesView.Shelf.Restore becomes
     * FrontendChangesViewShelfRestore.
     */
    FrontendChangesViewShelfRestore("Frontend.ChangesView.Shelf.Restore", "action.Frontend.ChangesView.Shelf.Restore.text"),
    FrontendChangesViewShelfImportFromPatches("Frontend.ChangesView.Shelf.ImportFromPatches", "action.Frontend.ChangesView.Shelf.ImportFromPatches.text"),
    FrontendDeleteAction("Frontend.Delete.Action", "action.Frontend.Delete.Action.text"),
    ShelvedChangesRestore("ShelvedChanges.Restore", "action.ShelvedChanges.Restore.text"),
    ShelvedChangesRename("ShelvedChanges.Rename", "action.ShelvedChanges.Rename.text"),
    DirDiffMenuSetDelete("DirDiffMenu.SetDelete", "action.DirDiffMenu.SetDelete.text"),
    DirDiffMenuMirrorToLeft("DirDiffMenu.MirrorToLeft", "action.DirDiffMenu.MirrorToLeft.text"),
    DirDiffMenuMirrorToRight("DirDiffMenu.MirrorToRight", "action.DirDiffMenu.MirrorToRight.text"),
    VcsRollbackChangedLines("Vcs.RollbackChangedLines", "action.Vcs.RollbackChangedLines.text"),
    VcsApplySelectedChanges("Vcs.ApplySelectedChanges", "action.Vcs.ApplySelectedChanges.text"),
    VcsRevertSelectedChanges("Vcs.RevertSelectedChanges", "action.Vcs.RevertSelectedChanges.text"),
    /**
     * This is the one id with no dot-separated prefix. Its constant name and id are therefore
     * identical.
     */
    RestoreShelvedChange("RestoreShelvedChange", "action.RestoreShelvedChange.text")
}
