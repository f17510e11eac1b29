/*
 * Tests FrequencyGenerator's cron and schtasks strings and its 12-hour conversions, then a
 * JamfConfigField save that accepts one value and rejects another.
 */
package com.fenralio.pro.server.tools

import com.fenralio.pro.server.tools.context.Context
import com.fenralio.pro.server.tools.models.FrequencyGenerator
import com.fenralio.pro.server.tools.scene.JamfConfigField
import org.junit.Test

import java.time.DayOfWeek

import static com.fenralio.pro.server.tools.FxSupport.*

class RulesTest {

    @Test
    void 'frequencies become cron and schtasks schedules and hours convert both ways'() {
        // Sunday maps to day 0 and Monday to day 1 in the cron day field. With no days given, the
        // day field is * (every day).
        assert FrequencyGenerator.get('linux', 15, DayOfWeek.SUNDAY, DayOfWeek.MONDAY) == '0 15 * * 0,1'
        assert FrequencyGenerator.get('linux', 0) == '0 0 * * *'
        // On windows, no days means daily. One day gives weekly with its three-letter name, and
        // the hour is zero-padded.
        assert FrequencyGenerator.get('windows', 7) == '/sc daily /st 07:00'
        assert FrequencyGenerator.get('windows', 13, DayOfWeek.FRIDAY) == '/sc weekly /d FRI /st 13:00'
        // 12 AM becomes hour 0 and 12 PM stays 12. 3 PM adds 12 to give 15, and a lowercase period
        // is accepted.
        assert [[12, 'AM'], [12, 'PM'], [3, 'PM'], [11, 'am']].collect { FrequencyGenerator.convertHours(it[0], it[1]) } == [0, 12, 15, 11]
        assert [0, 12, 15].collect { def f = FrequencyGenerator.convertHours(it); [f.hour, f.period] } == [[12, 'AM'], [12, 'PM'], [3, 'PM']]
    }

    @Test
    void 'a config save reports failure only for error output'() {
        start()
        List results = []
        def field = new JamfConfigField(Context.jamfPro, 'database', '--max-connections')
        field.setValue('200') { String msg, Boolean ok -> results << ok }
        // The rejected value reports false, and the field keeps the earlier 200.
        field.setValue('many') { String msg, Boolean ok -> results << ok }
        assert results == [true, false]
        assert field.value == '200'
    }
}
