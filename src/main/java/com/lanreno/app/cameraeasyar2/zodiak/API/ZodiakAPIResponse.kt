/*
 * Holds one daily horoscope feed: Simple XML fills four date attributes and forty-eight text
 * fields (twelve signs by four days) from a <horo> document, and Room persists the same object as
 * one row. Callers then read sign text through four lookup methods, one per day (today, tomorrow,
 * tomorrow02, yesterday), each taking a sign index. All four methods share one index order, from
 * capricorn as 0 to sagittarius as 11, and all fall back to capricorn for any other index. The
 * object only becomes usable once the parser or Room has filled its fields.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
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
     * Stored by Room in the table zodiak, one row per feed, keyed by its today date.
     */
    @Entity(tableName = "zodiak", indices = [Index(value = ["dateToday"], unique = true)])
    @Root(name = "horo", strict = false)
    class ZodiakAPIResponse{
        /**
         * The key comes from the today attribute of the <date> child, so two feeds that carry the
         * same today value map to the same row key. The unique index declared on dateToday covers
         * this same column again.
         */
        @PrimaryKey
        @field:Path("date")
        @field:Attribute(name = "today")
        lateinit var dateToday: String
        /**
         * The other three date attributes are read from that same <date> element. They are stored,
         * but none of the lookup methods below returns them.
         */
        @field:Path("date")
        @field:Attribute(name = "tomorrow")
        lateinit var dateTomorrow: String
        @field:Path("date")
        @field:Attribute(name = "tomorrow02")
        lateinit var dateTomorrow02: String
        @field:Path("date")
        @field:Attribute(name = "yesterday")
        lateinit var dateYesterday: String

        /**
         * The element names today, tomorrow, tomorrow02 and yesterday repeat under every sign, so
         * the Path is what keeps these fields apart. This one reads the text of
         * <capricorn><today>. The same four-field pattern follows for each of the twelve signs.
         */
        @field:Element(name = "today")
        @field:Path("capricorn")
        lateinit var capricornToday: String
        @field:Element(name = "tomorrow")
        @field:Path("capricorn")
        lateinit var capricornTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("capricorn")
        lateinit var capricornTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("capricorn")
        lateinit var capricornYesterday: String


        /**
         * Aquarius is index 1 in the lookup methods. The blocks appear in the same order as that
         * index, but Simple XML matches fields by path, not by their position in the class.
         */
        @field:Element(name = "today")
        @field:Path("aquarius")
        lateinit var aquariusToday: String
        @field:Element(name = "tomorrow")
        @field:Path("aquarius")
        lateinit var aquariusTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("aquarius")
        lateinit var aquariusTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("aquarius")
        lateinit var aquariusYesterday: String


        @field:Element(name = "today")
        @field:Path("pisces")
        lateinit var piscesToday: String
        @field:Element(name = "tomorrow")
        @field:Path("pisces")
        lateinit var piscesTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("pisces")
        lateinit var piscesTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("pisces")
        lateinit var piscesYesterday: String


        @field:Element(name = "today")
        @field:Path("aries")
        lateinit var ariesToday: String
        @field:Element(name = "tomorrow")
        @field:Path("aries")
        lateinit var ariesTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("aries")
        lateinit var ariesTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("aries")
        lateinit var ariesYesterday: String


        @field:Element(name = "today")
        @field:Path("taurus")
        lateinit var taurusToday: String
        @field:Element(name = "tomorrow")
        @field:Path("taurus")
        lateinit var taurusTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("taurus")
        lateinit var taurusTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("taurus")
        lateinit var taurusYesterday: String


        @field:Element(name = "today")
        @field:Path("gemini")
        lateinit var geminiToday: String
        @field:Element(name = "tomorrow")
        @field:Path("gemini")
        lateinit var geminiTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("gemini")
        lateinit var geminiTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("gemini")
        lateinit var geminiYesterday: String


        @field:Element(name = "today")
        @field:Path("cancer")
        lateinit var cancerToday: String
        @field:Element(name = "tomorrow")
        @field:Path("cancer")
        lateinit var cancerTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("cancer")
        lateinit var cancerTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("cancer")
        lateinit var cancerYesterday: String


        @field:Element(name = "today")
        @field:Path("leo")
        lateinit var leoToday: String
        @field:Element(name = "tomorrow")
        @field:Path("leo")
        lateinit var leoTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("leo")
        lateinit var leoTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("leo")
        lateinit var leoYesterday: String


        @field:Element(name = "today")
        @field:Path("virgo")
        lateinit var virgoToday: String
        @field:Element(name = "tomorrow")
        @field:Path("virgo")
        lateinit var virgoTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("virgo")
        lateinit var virgoTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("virgo")
        lateinit var virgoYesterday: String


        @field:Element(name = "today")
        @field:Path("libra")
        lateinit var libraToday: String
        @field:Element(name = "tomorrow")
        @field:Path("libra")
        lateinit var libraTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("libra")
        lateinit var libraTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("libra")
        lateinit var libraYesterday: String


        @field:Element(name = "today")
        @field:Path("scorpio")
        lateinit var scorpioToday: String
        @field:Element(name = "tomorrow")
        @field:Path("scorpio")
        lateinit var scorpioTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("scorpio")
        lateinit var scorpioTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("scorpio")
        lateinit var scorpioYesterday: String


        /**
         * Sagittarius is the last sign, at index 11. Adding a sign would need a new four-field
         * block here and a new branch in each of the four lookup methods.
         */
        @field:Element(name = "today")
        @field:Path("sagittarius")
        lateinit var sagittariusToday: String
        @field:Element(name = "tomorrow")
        @field:Path("sagittarius")
        lateinit var sagittariusTomorrow: String
        @field:Element(name = "tomorrow02")
        @field:Path("sagittarius")
        lateinit var sagittariusTomorrow02: String
        @field:Element(name = "yesterday")
        @field:Path("sagittarius")
        lateinit var sagittariusYesterday: String


        /**
         * Maps a sign index to today's text using the fixed order capricorn 0 through sagittarius
         * 11; for example, index 3 returns ariesToday. Any index outside 0 to 11, such as -1 or
         * 12, returns capricornToday instead of throwing, so a caller cannot tell a bad index from
         * a request for capricorn.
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
         * Uses the same index table as getTodayByIndex but reads the tomorrow02 fields. For
         * example, index 10 returns scorpioTomorrow02, and anything outside 0 to 11 falls back to
         * capricornTomorrow02.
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
         * Uses the same table again for the tomorrow fields; for example, index 7 gives
         * leoTomorrow. All four methods must keep the same order so that one index picks the same
         * sign whichever day a caller asks for.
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
         * Looks up yesterday's text with the same table and the same capricorn fallback; for
         * example, index 5 returns geminiYesterday and index 12 returns capricornYesterday.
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
