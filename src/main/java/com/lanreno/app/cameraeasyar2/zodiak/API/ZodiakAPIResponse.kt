package com.lanreno.app.cameraeasyar2.zodiak.API

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Path
import org.simpleframework.xml.Root

    /**
     * Maps a <horo> document with Simple XML. strict = false lets unknown elements and attributes
     * pass, so extra signs or fields in the feed do not break parsing. Every mapped field is still
     * required by the library default, so a response missing any of them fails to deserialize
     * instead of leaving a lateinit unset. Reading a property on an instance built directly,
     * without the parser, throws UninitializedPropertyAccessException.
     */
    @Root(name = "horo", strict = false)
    class ZodiakAPIResponse{
        /**
         * The four date fields are attributes of the single <date> element, e.g. <date today="…"
         * tomorrow="…" tomorrow02="…" yesterday="…"/>.
         */
        @Path("date")
        @Attribute(name = "today")
        lateinit var dateToday: String
        @Path("date")
        @Attribute(name = "tomorrow")
        lateinit var dateTomorrow: String
        @Path("date")
        @Attribute(name = "tomorrow02")
        lateinit var dateTomorrow02: String
        @Path("date")
        @Attribute(name = "yesterday")
        lateinit var dateYesterday: String

        @Element(name = "today")
        @Path("capricorn")
        lateinit var capricornToday: String
        @Element(name = "tomorrow")
        @Path("capricorn")
        lateinit var capricornTomorrow: String
        @Element(name = "tomorrow02")
        @Path("capricorn")
        lateinit var capricornTomorrow02: String
        @Element(name = "yesterday")
        @Path("capricorn")
        lateinit var capricornYesterday: String


        @Element(name = "today")
        @Path("aquarius")
        lateinit var aquariusToday: String
        @Element(name = "tomorrow")
        @Path("aquarius")
        lateinit var aquariusTomorrow: String
        @Element(name = "tomorrow02")
        @Path("aquarius")
        lateinit var aquariusTomorrow02: String
        @Element(name = "yesterday")
        @Path("aquarius")
        lateinit var aquariusYesterday: String


        @Element(name = "today")
        @Path("pisces")
        lateinit var piscesToday: String
        @Element(name = "tomorrow")
        @Path("pisces")
        lateinit var piscesTomorrow: String
        @Element(name = "tomorrow02")
        @Path("pisces")
        lateinit var piscesTomorrow02: String
        @Element(name = "yesterday")
        @Path("pisces")
        lateinit var piscesYesterday: String


        @Element(name = "today")
        @Path("aries")
        lateinit var ariesToday: String
        @Element(name = "tomorrow")
        @Path("aries")
        lateinit var ariesTomorrow: String
        @Element(name = "tomorrow02")
        @Path("aries")
        lateinit var ariesTomorrow02: String
        @Element(name = "yesterday")
        @Path("aries")
        lateinit var ariesYesterday: String


        @Element(name = "today")
        @Path("taurus")
        lateinit var taurusToday: String
        @Element(name = "tomorrow")
        @Path("taurus")
        lateinit var taurusTomorrow: String
        @Element(name = "tomorrow02")
        @Path("taurus")
        lateinit var taurusTomorrow02: String
        @Element(name = "yesterday")
        @Path("taurus")
        lateinit var taurusYesterday: String


        @Element(name = "today")
        @Path("gemini")
        lateinit var geminiToday: String
        @Element(name = "tomorrow")
        @Path("gemini")
        lateinit var geminiTomorrow: String
        @Element(name = "tomorrow02")
        @Path("gemini")
        lateinit var geminiTomorrow02: String
        @Element(name = "yesterday")
        @Path("gemini")
        lateinit var geminiYesterday: String


        @Element(name = "today")
        @Path("cancer")
        lateinit var cancerToday: String
        @Element(name = "tomorrow")
        @Path("cancer")
        lateinit var cancerTomorrow: String
        @Element(name = "tomorrow02")
        @Path("cancer")
        lateinit var cancerTomorrow02: String
        @Element(name = "yesterday")
        @Path("cancer")
        lateinit var cancerYesterday: String


        @Element(name = "today")
        @Path("leo")
        lateinit var leoToday: String
        @Element(name = "tomorrow")
        @Path("leo")
        lateinit var leoTomorrow: String
        @Element(name = "tomorrow02")
        @Path("leo")
        lateinit var leoTomorrow02: String
        @Element(name = "yesterday")
        @Path("leo")
        lateinit var leoYesterday: String


        @Element(name = "today")
        @Path("virgo")
        lateinit var virgoToday: String
        @Element(name = "tomorrow")
        @Path("virgo")
        lateinit var virgoTomorrow: String
        @Element(name = "tomorrow02")
        @Path("virgo")
        lateinit var virgoTomorrow02: String
        @Element(name = "yesterday")
        @Path("virgo")
        lateinit var virgoYesterday: String


        @Element(name = "today")
        @Path("libra")
        lateinit var libraToday: String
        @Element(name = "tomorrow")
        @Path("libra")
        lateinit var libraTomorrow: String
        @Element(name = "tomorrow02")
        @Path("libra")
        lateinit var libraTomorrow02: String
        @Element(name = "yesterday")
        @Path("libra")
        lateinit var libraYesterday: String


        @Element(name = "today")
        @Path("scorpio")
        lateinit var scorpioToday: String
        @Element(name = "tomorrow")
        @Path("scorpio")
        lateinit var scorpioTomorrow: String
        @Element(name = "tomorrow02")
        @Path("scorpio")
        lateinit var scorpioTomorrow02: String
        @Element(name = "yesterday")
        @Path("scorpio")
        lateinit var scorpioYesterday: String


        @Element(name = "today")
        @Path("sagittarius")
        lateinit var sagittariusToday: String
        @Element(name = "tomorrow")
        @Path("sagittarius")
        lateinit var sagittariusTomorrow: String
        @Element(name = "tomorrow02")
        @Path("sagittarius")
        lateinit var sagittariusTomorrow02: String
        @Element(name = "yesterday")
        @Path("sagittarius")
        lateinit var sagittariusYesterday: String


        /**
         * Index order runs from Capricorn (0) to Sagittarius (11), and callers must use this same
         * order. Any index outside 0..11, including negatives, silently falls back to Capricorn
         * and never throws, so a bad index shows Capricorn's text rather than an error. For
         * example, 12 returns capricornToday.
         */
        fun getTodayByIndex(index: Int):String{
            return when(index){
                0 -> capricornToday
                1 -> aquariusToday
                2 -> piscesToday
                3 -> ariesToday
                4 -> taurusToday
                5 -> geminiToday
                6 -> cancerToday
                7 -> leoToday
                8 -> virgoToday
                9 -> libraToday
                10 -> scorpioToday
                11 -> sagittariusToday
                else -> capricornToday
            }
        }
        /**
         * Uses the same index order and Capricorn fallback as getTodayByIndex. A reordered or
         * added sign must change all four getters together, or the days will disagree about which
         * sign an index means.
         */
        fun getTomorrow02ByIndex(index: Int):String{
            return when(index){
                0 -> capricornTomorrow02
                1 -> aquariusTomorrow02
                2 -> piscesTomorrow02
                3 -> ariesTomorrow02
                4 -> taurusTomorrow02
                5 -> geminiTomorrow02
                6 -> cancerTomorrow02
                7 -> leoTomorrow02
                8 -> virgoTomorrow02
                9 -> libraTomorrow02
                10 -> scorpioTomorrow02
                11 -> sagittariusTomorrow02
                else -> capricornTomorrow02
            }
        }

        /**
         * Tomorrow's text by the shared sign index, with the same Capricorn fallback.
         */
        fun getTomorrowByIndex(index: Int):String{
            return when(index){
                0 -> capricornTomorrow
                1 -> aquariusTomorrow
                2 -> piscesTomorrow
                3 -> ariesTomorrow
                4 -> taurusTomorrow
                5 -> geminiTomorrow
                6 -> cancerTomorrow
                7 -> leoTomorrow
                8 -> virgoTomorrow
                9 -> libraTomorrow
                10 -> scorpioTomorrow
                11 -> sagittariusTomorrow
                else -> capricornTomorrow
            }
        }
        /**
         * Yesterday's text by the shared sign index, with the same Capricorn fallback.
         */
        fun getYesterdayByIndex(index: Int):String{
            return when(index){
                0 -> capricornYesterday
                1 -> aquariusYesterday
                2 -> piscesYesterday
                3 -> ariesYesterday
                4 -> taurusYesterday
                5 -> geminiYesterday
                6 -> cancerYesterday
                7 -> leoYesterday
                8 -> virgoYesterday
                9 -> libraYesterday
                10 -> scorpioYesterday
                11 -> sagittariusYesterday
                else -> capricornYesterday
            }
        }
    }
