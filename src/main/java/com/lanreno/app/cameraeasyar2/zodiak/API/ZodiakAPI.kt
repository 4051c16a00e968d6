/*
 * Supplies one zodiac sign's daily text as LiveData, using a Room cache first and the network on a
 * miss. receiveDataForIndex asks receiveDataFromDB, which opens the database lazily through getDb
 * and looks up rows by getToday's date string. A cached text is posted as READY at once; otherwise
 * LOADING is posted, and the service callback later posts READY or ERROR. The db field is shared
 * by all callers and can be replaced with setDb.
 */
package com.lanreno.app.cameraeasyar2.zodiak.API

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.room.Room
import com.lanreno.app.MyApp
import com.lanreno.app.cameraeasyar2.zodiak.ZodiakState
import com.lanreno.app.cameraeasyar2.zodiak.API.db.ZodiakAPIResponseDatabase
import com.lanreno.app.crop
import kotlin.concurrent.thread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ZodiakAPI {
  companion object {
    private var db: ZodiakAPIResponseDatabase? = null
    fun getDb(): ZodiakAPIResponseDatabase? {
      if (db == null) {
        Log.w("ZODIAK", "DB WILL OPEN")
        // With no current activity, nothing is built and null is returned, so a later call retries
        // the open.
        MyApp.currentActivity?.get()?.apply {
          db = Room.databaseBuilder(this, ZodiakAPIResponseDatabase::class.java, "zodiak")
            .build()
        }
      }
      return db
    }

    /**
     * Passing null makes the next getDb call build a new database.
     */
    fun setDb(database: ZodiakAPIResponseDatabase?) {
      db = database
    }

    /**
     * Returns the local date moved by daysOffset days, formatted as dd.MM.yyyy. Adding to
     * DAY_OF_YEAR rolls over month and year ends, so an offset of -1 on a year's first day gives
     * the previous year's last day.
     */
    @JvmOverloads
    fun getToday(daysOffset: Int = 0): String {
      val currentTime: Date = Calendar.getInstance().time
      val calendar = Calendar.getInstance()
      calendar.time = currentTime
      calendar.add(Calendar.DAY_OF_YEAR, daysOffset)
      return SimpleDateFormat("dd.MM.yyyy").format(calendar.time)
    }

    /**
     * Returns at once with a first value already posted; later values come from the network
     * callback. Throws when there is no current activity, because every posted value needs
     * resource strings.
     */
    fun receiveDataForIndex(index: Int): MutableLiveData<ZodiakResponseDataWrapper> {
      // fixedIndex picks both the ZodiakConfig entry and the stored or fetched text, which keeps
      // them paired.
      val fixedIndex = index.crop(0, ZodiakConfig.element.size - 1)
      val context =
        MyApp.currentActivity?.get()
          ?: throw Exception("No context while receiving zodiak data (ZodiakDataProvider.receiveDataForIndex($index))")
      val today = getToday()
      // A missing row and an empty stored text both count as a cache miss.
      val dbData = (receiveDataFromDB(fixedIndex) ?: "")
      val dataWrapper = MutableLiveData<ZodiakResponseDataWrapper>()
      dataWrapper.postValue(
        ZodiakResponseDataWrapper(
          state = if (dbData.isNotEmpty()) ZodiakState.READY else ZodiakState.LOADING,
          data = ZodiakResponseData(
            icon = ZodiakConfig.element[fixedIndex].icon,
            title = context.resources.getString(ZodiakConfig.element[fixedIndex].title),
            interval = context.resources.getString(ZodiakConfig.element[fixedIndex].interval),
            text = dbData,
          )
        )
      )
      if (dbData.isEmpty()) {
        ZodiakAPIService.create().submit().also { call ->
          call.enqueue(object : Callback<ZodiakAPIResponse> {
            override fun onFailure(call: Call<ZodiakAPIResponse>, t: Throwable) {
              Log.w("sended", t.localizedMessage)
              dataWrapper.apply {
                postValue(
                  ZodiakResponseDataWrapper(
                    state = ZodiakState.ERROR,
                    data = ZodiakResponseData(
                      icon = ZodiakConfig.element[fixedIndex].icon,
                      title = context.resources.getString(ZodiakConfig.element[fixedIndex].title),
                      interval = context.resources.getString(ZodiakConfig.element[fixedIndex].interval),
                      text = t.localizedMessage,
                    )
                  )
                )
              }
            }

            override fun onResponse(
              call: Call<ZodiakAPIResponse>,
              response: Response<ZodiakAPIResponse>
            ) {
              Log.w("ZODIAK", "WEB SUCCESS ${response.code()} ${response.message()}")
              val apiResponse = response.body()
              dataWrapper.apply {
                postValue(
                  if (response.isSuccessful && apiResponse != null) {
                    //STORE TO DB
                    thread {
                      // The insert runs on its own thread and is not awaited, so READY can be
                      // posted before the row is stored. A storage error is only logged.
                      try {
                        getDb()?.runInTransaction {
                          getDb()?.getDao()?.apply {
                            insertAll(apiResponse)
                          }
                        }
                      } catch (e: java.lang.Exception) {
                        Log.w("db", "db?.getDao()?.insertAll(apiResponse) ${e.localizedMessage}")
                      }
                    }
                    ZodiakResponseDataWrapper(
                      state = ZodiakState.READY,
                      data = ZodiakResponseData(
                        icon = ZodiakConfig.element[fixedIndex].icon,
                        title = context.resources.getString(ZodiakConfig.element[fixedIndex].title),
                        interval = context.resources.getString(ZodiakConfig.element[fixedIndex].interval),
                        text = apiResponse.getTodayByIndex(fixedIndex),
                      )
                    )
                  } else {
                    // A non-success code or a null body posts ERROR, with the code, message and
                    // error body as the text.
                    ZodiakResponseDataWrapper(
                      state = ZodiakState.ERROR,
                      data = ZodiakResponseData(
                        icon = ZodiakConfig.element[fixedIndex].icon,
                        title = context.resources.getString(ZodiakConfig.element[fixedIndex].title),
                        interval = context.resources.getString(ZodiakConfig.element[fixedIndex].interval),
                        text = "${response.code()} ${response.message()}\n${response.errorBody()?.toString()}",
                      )
                    )
                  }
                )
              }
            }
          })
        }
      }
      return dataWrapper
    }

    /**
     * Returns one sign's stored text, or null. Rows are looked up with today's date string in the
     * order today, tomorrow, tomorrow02, yesterday. The first row found answers from its matching
     * column, and the return inside the inline apply leaves this method.
     */
    fun receiveDataFromDB(indexOfElement: Int): String? {
      val today = getToday()
      try {
        getDb()?.getDao()?.apply {
          val totalRows: Int = coutAll()
          Log.w("zodiak_db", "totalRows: $totalRows\n${selectAll()}")
          // SELECT Today
          getRowToday(today)?.apply {
            return getTodayByIndex(indexOfElement)
          }
          // SELECT Tomorrow
          getRowTomorow(today)?.apply {
            return getTomorrowByIndex(indexOfElement)
          }
          // SELECT Tomorrow02
          getRowTomorow02(today)?.apply {
            return getTomorrow02ByIndex(indexOfElement)
          }
          // SELECT Yesterday
          getRowYesterday(today)?.apply {
            return getYesterdayByIndex(indexOfElement)
          }
          // DELETE ALL
          if (totalRows > 0) {
            // No row fits today, so all stored rows are dropped and the caller fetches fresh data.
            deleteAll()
          }
        }
      } catch (e: Exception) {
        // Any database error is logged and treated as a cache miss.
        Log.w("ZODIAK", "DB ERROR ${e.localizedMessage}")
      }
      return null
    }
  }
}
