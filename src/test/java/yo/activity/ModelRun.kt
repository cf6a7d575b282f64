package yo.activity

import app.actions.ActionIdMapper
import app.locationinfo.LocationInfo
import app.purge.SettingsHolder
import app.time.DateRange
import app.wallpaper.LandscapeWallpaperService
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import threads.TaskThreads
import yo.core.options.GeneralOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeServer

/**
 * Runs the model's jobs with data made here and prints what comes out; asserts nothing. One method
 * a job (purge, wallpaper, weather, dateRange, actions); the README says how to start each.
 */
@RunWith(RobolectricTestRunner::class)
class ModelRun {
    /**
     * The app's start purges the landscape cache: the folders of saved locations' landscapes and of
     * the random landscape's next one stay, the others go.
     */
    @Test
    fun purge() {
        // Each landscape id is the server's url plus a name, and the cache folders made below
        // carry those names: munich, station and next should stay, while stale1 and stale2 go.
        val url = LandscapeServer.url
        SettingsHolder.model.locationManager.add(LocationInfo("2867714", "Munich").apply { landscapeId = url + "munich" })
        SettingsHolder.model.locationManager.add(LocationInfo("pws:station", "Station").apply {
            info.cityId = "gn:404"
            landscapeId = url + "station"
        })
        YoModel.landscapeManager.randomController.nextId = url + "next"
        // The folders are made before the activity starts, since the purge runs at the app's
        // start.
        val cache = File(RuntimeEnvironment.getApplication().cacheDir, "landscapes")
        listOf("munich", "station", "next", "stale1", "stale2").forEach { File(cache, it).mkdirs() }
        println("cache before: ${cache.list()!!.sorted()}")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits up to 10 s for a task queued on the background threads. The await's result is
        // ignored, so after a timeout the run still prints.
        val latch = CountDownLatch(1)
        TaskThreads.background.execute { latch.countDown() }
        latch.await(10, TimeUnit.SECONDS)
        // Adding half an hour before the integer division rounds to the nearest hour. For example,
        // 23.6 h is 84,960,000 ms; plus 1,800,000 that is 86,760,000, which divided by 3,600,000
        // gives 24.
        println("cache after: ${cache.list()!!.sorted()}; next purge in ${(GeneralOptions.nextPurgeTime - System.currentTimeMillis() + 1_800_000) / 3_600_000} h")
        controller.pause().stop().destroy()
    }

    /**
     * The live wallpaper's engine builds the wallpaper model and disposes it when destroyed.
     */
    @Test
    fun wallpaper() {
        val engine = createEngine()
        val screen = engine.screen!!
        println("built: location \"${screen.location.name}\" enabled ${screen.location.config.enabled}, " +
            "\"${screen.momentModel.name}\" moment enabled ${screen.momentModel.moment.isEnabled}, " +
            "the model follows the location: ${screen.location.onChange.hasListeners()}")
        engine.onDestroy()
        // Read again after onDestroy: false means the disposed model no longer listens to the
        // location.
        println("destroyed: the model follows the location: ${screen.location.onChange.hasListeners()}")
    }

    /**
     * The wallpaper's location is set to Munich: its moment model asks the weather server of the
     * setting, a server on this machine that answers the form fields it gets.
     */
    @Test
    fun weather() {
        val server = MockWebServer()
        // Echoes each request's method, path and form body as the answer, so the printed weather
        // shows what the model sent.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("${request.method} ${request.path}: ${request.body.readUtf8()}")
        }
        server.start()
        GeneralOptions.weatherServerUrl = server.url("/").toString()
        println("weather server: ${GeneralOptions.weatherServerUrl}")
        val engine = createEngine()
        val screen = engine.screen!!
        screen.location.select("2867714")
        screen.location.apply()
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s; after a timeout the weather prints as null.
        while (screen.momentModel.weather == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
        println("the moment model's weather: ${screen.momentModel.weather}")
        engine.onDestroy()
        server.shutdown()
    }

    /**
     * A date range whose start is after its end is logged (standard error), and holds no time.
     */
    @Test
    fun dateRange() {
        val now = System.currentTimeMillis()
        // The end is a day (86,400,000 ms) before the start.
        val range = DateRange(now, now - 86_400_000L)
        // Flushes what the constructor logged so it comes out ahead of the line below.
        System.err.flush()
        // An hour ago lies between the two bounds, so it would be held if the bounds were taken in
        // either order.
        println("range $range; holds an hour ago: ${range.contains(now - 3_600_000L)}")
    }

    /**
     * The icon of each action flag, and a flag that is none.
     */
    @Test
    fun actions() {
        val resources = RuntimeEnvironment.getApplication().resources
        // All but 3 are single bits (1 shl 0, 1, 4, 8, 12, 16, 20, 24, 28). 3 sets the bits of 1
        // and 2 at once.
        for (flag in listOf(1, 2, 16, 256, 4096, 65536, 1048576, 16777216, 268435456, 3)) {
            val icon = try {
                "drawable/" + resources.getResourceEntryName(ActionIdMapper.getActionResource(flag))
            } catch (e: IllegalArgumentException) {
                e.toString()
            }
            println("action $flag: $icon")
        }
    }

    private fun createEngine(): LandscapeWallpaperService.LandscapeEngine {
        // onCreateEngine does not run the engine's onCreate, so it is called here with no surface
        // holder. The tests read engine.screen only after this.
        val engine = Robolectric.setupService(LandscapeWallpaperService::class.java).onCreateEngine()
            as LandscapeWallpaperService.LandscapeEngine
        engine.onCreate(null)
        return engine
    }
}
