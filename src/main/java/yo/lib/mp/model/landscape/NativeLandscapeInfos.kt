/*
 * Registers a fixed set of built-in landscapes: each entry in DESCRIPTIONS wraps a JSON-like text,
 * load() turns each into an info object with createInfo(), changes the trial settings for two ids,
 * and puts the result into LandscapeInfoCollection. Data moves one way, from the embedded text
 * through createInfo to the collection, and nothing here reads the collection back. The order of
 * entries in DESCRIPTIONS is the order in which put is called. ASSETS_SHARE_PATH is a constant
 * kept beside the descriptions and load does not use it.
 */
package yo.lib.mp.model.landscape

import util.DebugFlags

/**
 * Because this is an object, its DESCRIPTIONS array is built when the object is first touched, so
 * the first call to load() already finds all eleven descriptions even though the array is declared
 * below it.
 */
object NativeLandscapeInfos {
    /**
     * Each call creates fresh info objects from the text and puts them again. The method keeps no
     * guard against a repeated call, so what a second call does depends on how put handles an id
     * it already holds.
     */
    fun load() {
        for (description in DESCRIPTIONS) {
            // createInfo is called once per description, so every entry yields exactly one info,
            // whether or not its id is matched below.
            val info = description.createInfo()
            // Ids are compared as exact strings. The two trial checks are separate ifs, but no id
            // can match both, so at most one override applies to each info.
            if ("com.yowindow.station" == info.id) {
                // The seven trial days are set here in code and not in the description text, so
                // changing them means editing this branch, not the JSON.
                info.trialDaysCounter = 7
                // Both trial fields are set together, so the info carries a count of 7 with
                // rewarded trial turned off.
                info.setRewardedTrial(false)
            }
            // This is the same override as for the station id. The ocean entry is the only one
            // with a water block and a surprise menu, yet its trial handling is identical.
            if ("com.yowindow.ocean" == info.id) {
                info.trialDaysCounter = 7
                info.setRewardedTrial(false)
            }
            if (info.id == "com.yowindow.village2") {
                // Only touches DebugFlags; no setting is changed here
                DebugFlags
            }
            // put runs after the overrides, so the info is already adjusted when the collection
            // receives it. Entries arrive in array order, with Classic first and Sky last.
            LandscapeInfoCollection.put(info)
        }
    }

    /**
     * Each string is JSON-like rather than strict JSON: some keys are quoted and others are not,
     * and the about values span several lines inside their quotes. Sizes and positions are written
     * as strings, for example width "1786" and pivot x "893" for Town, while the ocean's water
     * block uses bare numbers such as cameraAltitudeMeters 10. Only Classic, Village and Ocean
     * give a landscape block beside portrait, and Sky gives neither and has no horizonLevel.
     * Several pivots sit at half the width, for example 1800 / 2 = 900 for Americana and Station.
     */
    private val DESCRIPTIONS: Array<NativeLandscapeDescription> = arrayOf(
        NativeLandscapeDescription(
            """{
    name:"Classic", 
    type:"plugin", 
    id:"com.yowindow.village",
    width:"960", 
    height:"960", 
    horizonLevel:"545",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"420",
			y:"720"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
    landscape: {
        pivot:{
			x:"480",
			y:"720"
		},
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Acme Studio
Art: Dana Holt
Programming: Marek Stone"
}"""
        ),
        NativeLandscapeDescription(
            """{
    name: "Town", 
    type: "plugin", 
    id: "com.yowindow.town",
    width: "1786", 
    height: "1200", 
    horizonLevel: "388",
    hudConflictLevel : "731",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Irene Vale, Dana Holt, Oscar Lind, Greta Moss
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"893",
			y:"748"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
    name:"Village", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"650",
    yMaxPan:"350",
    yMinPan:"180",
    "overlayCopyrightBar": "true",
	portrait:{
		pivot:{
			x:"450",
			y:"750"
		},
		undisclosedSize: {
			width:"310",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "480",
			y:"750"
        },
        undisclosedSize: {
            width:"520",
            height:"0"
        }
    },
        "propertiesUi": [
            {
                "type": "checkBox",
                "id": "show_nav_graph",
                "label": "Navigation graph",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "show_mood_indicator",
                "label": "Mood indicator",
                "default": "false",
                "development": "true"
            },
            {
                "type": "checkBox",
                "id": "show_foreground",
                "label": "Foreground",
                "default": "true",
                "development": "true"
            }
        ]
        ,
        "actions": [
            "#1",
            "#2",
            "#test_grandpa",
            "#test_grandma",
            "#test_dog",
            "#test_cat",
            "#test_horse",
            "#test_cow",
            "#kite",
            "grandma_yoga",
            "horse_run",
            "swings",
            "mushroom",
            "@butterfly",
            "@firefly",
            "@bug",
            "dragonfly",
            "stork",
            "@stork_baby",
            "clew",
            "swim",
            "duck",
            "sunbathe",
            "photo",
            "snowball",
            "dog_play",
            "@sugar",
            "@sausage",
            "bone",
            "tractor",
            "patty_cake",
            "fish",
            "@grandma_cat_play",
            "cat_roof",
            "@cat_fight",
            "cat",
            "dog",
            "cow",
            "horse",
            "cart",
            "#turns",
            "grandma",
            "milk",
            "mona",
            "pig_chase",
            "snowman",
            "grandpa",
            "skating",
            "ski",
            "cup",
            "book",
            "sleigh",
            "workout",
            "yoga",
            "@pullups",
            "tree",
            "balalayka",
            "guitar",
            "artist",
            "bench",
            "tamburin",
            "bucket",
            "spade",
            "scythe",
            "axe"
        ],

about:"(C) Acme Studio
Art: Dana Holt, Greta Moss
Programming: Marek Stone"
}"""
        ),
        NativeLandscapeDescription(
            """{
    name: "Americana", 
    type: "plugin", 
    id: "com.yowindow.americana",
    width: "1800", 
    height: "1200", 
    horizonLevel: "315",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Art: Vera Quill, Hugo T. Brant
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
    name: "Station", 
    type: "plugin", 
    id: "com.yowindow.station",
    width: "1800", 
    height: "1200", 
    horizonLevel: "370",
    hudConflictLevel : "740",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Vera Quill, Hugo T. Brant
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"900",
			y:"700"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
                name: "Valley", 
                type: "plugin", 
                id: "com.yowindow.valley",
   width: "1280", 
   height: "960", 
   horizonLevel: "310",
   "overlayCopyrightBar": "true",
   about: "(C) Acme Studio
Art: Dana Holt, Nils Farrow
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"570",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "1280", 
    height: "960", 
    horizonLevel: "275",
    "overlayCopyrightBar": "true",
    about: "(C) Acme Studio
Art: Nils Farrow, Dana Holt
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"640",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{
        name: "Airport", 
        type: "plugin", 
        id: "com.yowindow.airport",
        width: "1600", 
        height: "960", 
        horizonLevel: "350",
        "overlayCopyrightBar": "true",
        about: "(C) Acme Studio
Art: Irene Vale, Dana Holt
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"800",
			y:"520"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "1280", 
   height: "1400", 
   horizonLevel: "795",
   "overlayCopyrightBar": "true",
   about: "(C) Acme Studio
Art: Irene Vale, Dana Holt
Programming: Marek Stone",
	portrait:{
		pivot:{
			x:"680",
			y:"960"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""
        ),
        NativeLandscapeDescription(
            """
{
    name:"Ocean", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    "overlayCopyrightBar": "true",
    about:"(C) Acme Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"178"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    },
    "propertiesUi": [
        {
            "type": "checkBox",
            "id": "fishAndShips",
            "label": "Fish and ships",
            "default": "true"
        },
        {
            "type": "checkBox",
            "id": "sand",
            "label": "Sand",
            "default": "true"
        }
        ,
        {
            "type": "checkBox",
            "id": "ice",
            "label": "Ice",
            "default": "false"
        }
    ],
    "surpriseMenuUi": [
        {
            "id": "titanic",
            "label": "Titanic",
            "emoji": "${"\ud83d\udef3"}"
        },
        {
            "id": "yellowSubmarine",
            "label": "Yellow submarine",
            "emoji": "${"\ud83c\udf3c"}"
        }
    ]
    
}"""
        ),
        NativeLandscapeDescription(
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
        width: "1280", height: "1280",
       "overlayCopyrightBar": "true",
   about: "(C) Acme Studio
Art: Dana Holt
Programming: Marek Stone"
}"""
        )
    )

    /**
     * This relative path string sits beside the descriptions, and load() does not read it.
     */
    const val ASSETS_SHARE_PATH = "landscape/share"
}
