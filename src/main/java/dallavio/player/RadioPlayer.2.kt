package dallavio.player

import skip.foundation.URL
import skip.lib.Array
import skip.lib.arrayOf

import dallavio.model.Station

val defaultStations: Array<Station> = arrayOf(
    Station(title = "J80s 48k xHE-AAC", description = "Fun Facts & Tracks!", streamURL = URL("https://radio-streams.example/UHD/J80s/48k/J80s.m3u8"), icon = "J80s"),
    Station(title = "LG73 48k xHE-AAC", description = "Vancouver's Hit Music Mix!", streamURL = URL("https://radio-streams.example/UHD/xLG73/48k/LG73.m3u8"), icon = "LG73"),
    Station(title = "Max Radio 48k xHE-AAC", description = "Vancouver's Variety!", streamURL = URL("https://radio-streams.example/UHD/xMaxRadio/48k/Max.m3u8"), icon = "Max"),
    Station(title = "Royal City Rock 48k xHE-AAC", description = "Classic Rock Hits and Beyond!", streamURL = URL("https://radio-streams.example/UHD/xNewWestRock/48k/NewWestRock.m3u8"), icon = "RCR"),
    Station(title = "Uptown Radio 48k xHE-AAC", description = "The Soul of New West!", streamURL = URL("https://radio-streams.example/UHD/xUptownRadio/48k/Uptown.m3u8"), icon = "Uptown"),
    Station(title = "J80s 128k xHE-AAC", description = "Fun Facts & Tracks!", streamURL = URL("https://radio-streams.example/UHD/J80s/128k/J80s.m3u8"), icon = "J80s"),
    Station(title = "LG73 128k xHE-AAC", description = "Vancouver's Hit Music Mix!", streamURL = URL("https://radio-streams.example/UHD/xLG73/128k/LG73.m3u8"), icon = "LG73"),
    Station(title = "Max Radio 128k xHE-AAC", description = "Vancouver's Variety!", streamURL = URL("https://radio-streams.example/UHD/xMaxRadio/128k/Max.m3u8"), icon = "Max"),
    Station(title = "Royal City Rock 128k xHE-AAC", description = "Classic Rock Hits and Beyond!", streamURL = URL("https://radio-streams.example/UHD/xNewWestRock/128k/NewWestRock.m3u8"), icon = "RCR"),
    Station(title = "Uptown Radio 128k xHE-AAC", description = "The Soul of New West!", streamURL = URL("https://radio-streams.example/UHD/xUptownRadio/128k/Uptown.m3u8"), icon = "Uptown"),
    Station(title = "BizRadio", description = "Business \u2022 Health \u2022 Wealth", streamURL = URL("https://streamz.anytek.co.uk/proxy/bbunker/stream"), icon = "BizRadio"),
    Station(title = "QStar FM", description = "Home of the Alex Morgan Morning Show!", streamURL = URL("https://radio-streams.example:28000/QStarFM"), icon = "QStar"),
    Station(title = "XMO Radio", description = "Christian Hit Radio!", streamURL = URL("https://kathy.torontocast.com:3625/live"), icon = "XMO")
)
