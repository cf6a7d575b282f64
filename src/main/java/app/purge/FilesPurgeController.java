/*
 * Runs the daily disk cleanup: onPurgeTime checks the stored next-purge time and, once that time
 * has passed, queues a composite task on the file queue. The task may purge app data when remote
 * config allows it. It also deletes cached photo landscape directories that are not used by any
 * saved location, the default, the selected, or the random rotation's current or next landscape.
 * The directories are chosen when the task is built, and deletion happens later on a background
 * thread.
 */
package app.purge;

import app.time.TimeUtil;

import files.FileUtil;

import location.LocationIds;
import app.locationinfo.LocationInfo;
import location.LocationStore;
import location.ServerInfo;

import app.logging.Logger;

import log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import threads.TaskThreads;

import rs.core.file.FileQueue;
import rs.core.task.CompositeTask;
import rs.core.task.RunnableTask;
import rs.core.task.Task;

import yo.core.options.GeneralOptions;
import store.LandscapeManager;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.appdata.PurgeAppdataFilesTask;
import yo.lib.mp.model.landscape.LandscapeInfo;
import yo.lib.mp.model.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.landscape.LandscapeServer;
import yo.lib.mp.model.landscape.RandomLandscapeController;

public class FilesPurgeController {
    /**
     * 86400000 ms is 24 hours, the gap between purges.
     */
    private static long PURGE_INTERVAL_MS = 86400000;

    private Task createPurgeTask() {
        CompositeTask task = new CompositeTask();
        // The composite can end up empty when the flag is off and there is no photo task; it is
        // still returned and queued.
        if (YoModel.remoteConfig.getBoolean("purge_appdata")) {
            task.add(new PurgeAppdataFilesTask());
        }
        Task purgeTask = createPurgeServerPhotosTask(LocationStore.getLocationIds());
        if (purgeTask != null) {
            task.add(purgeTask);
        }
        return task;
    }

    private Task createPurgeServerPhotosTask(Set<String> locationIds) {
        File cacheDir = new File(LandscapeServer.getCachePath());
        // With no cache directory there is nothing to purge, so null is returned and no photo task
        // is added.
        if (!cacheDir.exists()) {
            return null;
        }
        HashSet<String> keepIds = new HashSet<>();
        Iterator<String> it = locationIds.iterator();
        while (it.hasNext()) {
            String locationId = it.next();
            LocationInfo locationInfo = LocationStore.getLocation(locationId);
            ServerInfo info = locationInfo.getInfo();
            // A resolved location whose city info cannot be found is logged and skipped, so it
            // adds no landscape to keep.
            if (info.isResolved()) {
                String cityId = LocationIds.normalizeId(info.getCityId());
                if (LocationStore.findCityInfo(cityId) == null) {
                    Log.put("locationId", locationId);
                    Log.put("cityId", cityId);
                    Log.error(new IllegalStateException("cityInfo missing"));
                    continue;
                }
            }
            String landscapeId = LandscapeManager.Companion.findLandscapeId(locationInfo);
            // Only remote ids are kept, stored as the short id parsed from the full id, because
            // the filter below compares cache directory names against these short ids.
            if (landscapeId != null && LandscapeInfo.isRemote(landscapeId)) {
                keepIds.add(LandscapeServer.parseShortId(landscapeId));
            }
        }
        YoModel yoModel = YoModel.INSTANCE;
        String defaultLandscapeId = yoModel.getLandscapeManager().getDefaultLandscapeId();
        if (LandscapeInfo.isRemote(defaultLandscapeId)) {
            keepIds.add(LandscapeServer.parseShortId(defaultLandscapeId));
        }
        String selectedLandscapeId = SettingsHolder.INSTANCE.getModel().getController().getLandscapeState().getLandscapeId();
        if (selectedLandscapeId != null && LandscapeInfo.isRemote(selectedLandscapeId)) {
            keepIds.add(LandscapeServer.parseShortId(selectedLandscapeId));
        }
        RandomLandscapeController randomController = yoModel.getLandscapeManager().getRandomController();
        String currentId = randomController.getCurrentId();
        if (LandscapeInfo.isRemote(currentId)) {
            keepIds.add(LandscapeServer.parseShortId(currentId));
        }
        String nextId = randomController.getNextId();
        if (nextId != null && LandscapeInfo.isRemote(nextId)) {
            keepIds.add(LandscapeServer.parseShortId(nextId));
        }
        // Cached landscape directories that none of the ids above refer to
        final File[] filesToRemove = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Plain files, and directories named by a kept short id, stay; every other
                // directory is chosen for removal.
                if (!new File(dir, name).isDirectory() || keepIds.contains(name)) {
                    return false;
                }
                LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId(name));
                return true;
            }
        });
        // listFiles gives null when the path is not a directory or an I/O error occurs, and then
        // no task is made.
        if (filesToRemove == null) {
            return null;
        }
        if (filesToRemove.length > 0) {
            Logger.log("createPurgeUnusedServerPhotoLandscapesTask: total to remove " + filesToRemove.length);
        }
        // The array is captured at build time, so a directory created between building and running
        // the task is not deleted.
        return new RunnableTask(TaskThreads.background) {
            @Override
            public void doRun() {
                for (File dir : filesToRemove) {
                    Logger.log("createPurgeUnusedServerPhotoLandscapesTask: removing " + dir.getAbsolutePath());
                    FileUtil.delete(dir);
                }
            }
        };
    }

    public void onPurgeTime() {
        Logger.log("FilesPurgeController.onPurgeTime()");
        long nextPurgeTime = GeneralOptions.getNextPurgeTime();
        long now = TimeUtil.now();
        // The next time is saved before the task is built, so the following purge waits a full
        // interval even if building fails. For example, at now 1000 with no stored time, the next
        // time becomes 86401000 and the task is queued.
        if (TimeUtil.isUnset(nextPurgeTime) || now > nextPurgeTime) {
            GeneralOptions.setNextPurgeTime(now + PURGE_INTERVAL_MS);
            Task task = createPurgeTask();
            FileQueue.INSTANCE.add(task);
        }
    }
}
