package com.lanreno.app.cameraeasyar2.ddd
