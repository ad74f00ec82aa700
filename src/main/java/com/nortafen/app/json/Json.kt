package com.nortafen.app.json

// The app's JSON types are Android's org.json ones under this package's names.
typealias JSONObject = org.json.JSONObject
typealias JSONArray = org.json.JSONArray
