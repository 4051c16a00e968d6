/*
 * Pairs a fetched PushCompanyResponse with an Exception; either may be null.
 */
package com.lanreno.app.api.pushcompany

class PushCompanyResponseWrapper(val error: Exception?, val data: PushCompanyResponse?)
