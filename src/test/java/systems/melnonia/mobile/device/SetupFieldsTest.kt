/*
 * Checks SetupFields, the field specs behind the setup form, looked up by key or by Section and
 * DeviceType. It covers which keys each section shows per type, and how a spec validates text and
 * judges a draft dirty. It also covers filling or clearing related fields on a toggle, grouping
 * alarm fields for sending, and applying a value to a LoggerSetup. Each spec method takes a
 * SaveContext built from the stored setup, the form's draft map and the device type. Cross-field
 * rules use a draft value where one exists and the stored value otherwise.
 */
package systems.melnonia.mobile.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import systems.melnonia.mobile.model.LoggerSetup
import systems.melnonia.mobile.model.LoopSetup
import systems.melnonia.mobile.model.PowerMode
import systems.melnonia.mobile.model.PulseSetup

class SetupFieldsTest {

    /**
     * Uses !! so that an unknown or renamed key fails at lookup, not later as a confusing null
     * comparison.
     */
    private fun spec(key: String) = SetupFields.byKey(key)!!
    private fun keys(section: Section, type: DeviceType) = SetupFields.forSection(section, type).map { it.key }
    /**
     * The defaults are an empty draft, a default LoggerSetup and CDS545, so any field the draft
     * leaves out falls back to stored defaults.
     */
    private fun ctx(draft: Map<String, String> = emptyMap(), setup: LoggerSetup = LoggerSetup(), type: DeviceType = DeviceType.CDS545) =
        SaveContext(setup, draft, type)
    /**
     * validate returns null for an accepted value and the error message otherwise.
     */
    private fun check(key: String, value: String, draft: Map<String, String> = emptyMap()) = spec(key).validate(value, ctx(draft))

    /** Applies both alarm groups of the single loop (range 0..100 on the form) and returns the loop. */
    private fun alarms(vararg draft: Pair<String, String>): LoopSetup {
        // The 0..100 range is put in the draft so alarm points are converted against it, not
        // against the stored range. Caller pairs come later in the map sum, so they override the
        // range keys if repeated.
        val c = ctx(mapOf("loop.low" to "0", "loop.high" to "100") + draft)
        // c.value gives each switch's form value. The low group's apply receives the setup the
        // high group's apply returned, so both changes end up in one loop.
        val s = spec("loop.highAlarmOn").apply(LoggerSetup(), c.value("loop.highAlarmOn"), c)
        return spec("loop.lowAlarmOn").apply(s, c.value("loop.lowAlarmOn"), c).loop
    }

    @Test
    fun communicationsAndPulseFieldsFollowFamilyAndInput() {
        // CDS545 and CDS551 show the two communications layouts: NB-IoT keys with no DNS or SMS
        // keys, and DNS and SMS keys with no NB-IoT keys.
        val nimbus = keys(Section.COMMUNICATIONS, DeviceType.CDS545)
        assertTrue(nimbus.containsAll(listOf("nbiotBands", "nbiotScrambling", "roaming")))
        assertFalse(nimbus.any { it in listOf("primaryDns", "secondaryDns", "smsCentre") })
        val cirrus = keys(Section.COMMUNICATIONS, DeviceType.CDS551)
        assertTrue(cirrus.containsAll(listOf("primaryDns", "secondaryDns", "smsCentre")))
        assertFalse(cirrus.any { it.startsWith("nbiot") })

        val pulseInputs = listOf("pulse1.weight", "pulse1.units", "pulse1.reading", "pulse2.weight", "pulse2.units", "pulse2.reading")
        // CDS543 adds the two ECO keys after both pulse inputs. CDS548 has the pulse inputs only,
        // CDS555 has one unnumbered input, and CDS547 has none.
        assertEquals(pulseInputs + listOf("ecoTimeout", "ecoHoldoff"), keys(Section.PULSE, DeviceType.CDS543))
        assertEquals(pulseInputs, keys(Section.PULSE, DeviceType.CDS548))
        assertEquals(listOf("pulse.weight", "pulse.units", "pulse.reading"), keys(Section.PULSE, DeviceType.CDS555))
        assertTrue(keys(Section.PULSE, DeviceType.CDS547).isEmpty())
        // The section title follows the same split: singular for the one-input type, and ECO is
        // named for the type that has ECO keys.
        assertEquals("Pulse input", SetupFields.title(Section.PULSE, DeviceType.CDS555))
        assertEquals("Pulse inputs and ECO interface", SetupFields.title(Section.PULSE, DeviceType.CDS543))
        assertEquals("Pulse inputs", SetupFields.title(Section.PULSE, DeviceType.CDS548))
    }

    @Test
    fun loopFieldsFollowInputAndStratusHasNoLoopAlarms() {
        val single = keys(Section.LOOP, DeviceType.CDS545)
        // Eleven keys fits the range and units, two alarm groups of switch, point and hysteresis,
        // and the generator mode and delay.
        assertEquals(11, single.size)
        assertTrue(single.containsAll(listOf("loop.low", "loop.highAlarmOn", "loop.lowHyst", "loop.generatorDelay")))
        // CDS547 keeps only the range, units and generator keys, with no alarm keys.
        assertEquals(listOf("loop.low", "loop.high", "loop.units", "loop.generatorMode", "loop.generatorDelay"),
            keys(Section.LOOP, DeviceType.CDS547))
        // CDS554 has no plain LOOP section. Its LOOP2 keys are the CDS545 LOOP keys with the
        // loop2. prefix, in the same order.
        assertTrue(keys(Section.LOOP, DeviceType.CDS554).isEmpty())
        assertEquals(single.map { it.replace("loop.", "loop2.") }, keys(Section.LOOP2, DeviceType.CDS554))
        assertTrue(keys(Section.LOOP1, DeviceType.CDS546).isEmpty())
        assertTrue(keys(Section.LOOP, DeviceType.CDS543).isEmpty())
    }

    @Test
    fun numberFieldsCheckTheirInclusiveRanges() {
        // Input is trimmed before it is parsed, and ranges include both ends, so 20160 passes
        // while 20161 fails.
        assertNull(check("wakeupPeriod", " 20160 "))
        assertEquals("Whole number from 0 to 20160", check("wakeupPeriod", "20161"))
        // Whole-number fields reject decimals with the same range message rather than a separate
        // one.
        assertEquals("Whole number from 0 to 20160", check("wakeupPeriod", "1.5"))
        assertEquals("Whole number from 1 to 65535", check("serverPort", "0"))
        assertNull(check("latitude", "-90"))
        assertEquals("Number from -90 to 90", check("latitude", "90.1"))
        assertEquals("Number from -180 to 180", check("longitude", "east"))
        assertEquals("Number from 0 to 10", check("loop.generatorDelay", "10.5"))
        // An empty applicationCode gets its own prompt instead of a range message.
        assertEquals("Choose an application type", check("applicationCode", ""))
    }

    @Test
    fun textFieldsCheckLengthUntrimmedAndDnsTakesIpv4OrBlank() {
        assertNull(check("vendorCode", "ABCDEFGHIJ"))
        // Length is counted on the untrimmed text, so the leading space makes eleven characters.
        assertEquals("At most 10 characters", check("vendorCode", " ABCDEFGHIJ"))
        // ISO-8859-1: one byte per accented letter.
        assertNull(check("vendorCode", "é".repeat(10)))
        assertNull(check("primaryDns", ""))
        // DNS values are trimmed before the IPv4 check. Only three parts, or a four-digit part,
        // are refused.
        assertNull(check("primaryDns", " 8.8.4.4 "))
        assertEquals("IP address like 8.8.8.8, or blank", check("primaryDns", "8.8.8"))
        assertEquals("IP address like 8.8.8.8, or blank", check("secondaryDns", "1234.8.8.8"))
    }

    @Test
    fun crossFieldChecksUseTheFormValues() {
        // The stored 4 mA reading (4) counts when only the 20 mA reading changes.
        assertEquals("Must differ from the 4 mA reading", check("loop.high", "4"))
        // The draft 4 mA reading overrides the stored one. 7.0 and 7 compare equal as numbers, not
        // as text.
        assertEquals("Must differ from the 4 mA reading", check("loop.high", "7", mapOf("loop.low" to "7.0")))
        // Against the stored low of 4, a 20 mA reading of 7 is accepted.
        assertNull(check("loop.high", "7"))
        assertEquals("Enter a number", check("loop.high", "x"))
        // A weight must be strictly positive, while a reading may be zero.
        assertEquals("Weight must be more than 0", check("pulse1.weight", "0"))
        assertNull(check("pulse1.weight", "0.01"))
        assertEquals("Enter a number of 0 or more", check("pulse1.reading", "-1"))
        assertNull(check("pulse1.reading", "0"))
        // Alarm points may be blank (what switching the alarm off leaves).
        assertNull(check("loop.highAlarm", ""))
        assertEquals("Enter a number", check("loop.highAlarm", "x"))
    }

    @Test
    fun dirtyMeansADraftThatDiffersFromTheFormattedSetup() {
        // As stored, 3 pulses at 0.1 each show as 0.3, and a 16.8 mA high alarm on 0..100 shows as
        // (16.8 − 4) / 16 × 100 = 80.
        val setup = LoggerSetup(
            roaming = false,
            pulse1 = PulseSetup(count = 3, weight = 0.1),
            loop = LoopSetup(low = 0.0, high = 100.0, highAlarmMa = 16.8),
        )
        // A null draft means the field was not edited, so it is not dirty. OFF matches the stored
        // roaming = false.
        assertFalse(spec("roaming").isDirty(setup, null))
        assertFalse(spec("roaming").isDirty(setup, "OFF"))
        assertTrue(spec("roaming").isDirty(setup, "ON"))
        // 3 x 0.1 shows as 0.3, not 0.30000000000000004.
        assertFalse(spec("pulse1.reading").isDirty(setup, "0.3"))
        assertFalse(spec("loop.highAlarm").isDirty(setup, "80"))
        // An empty draft matches the low alarm, whose stored 0 mA counts as off and shows as
        // blank.
        assertFalse(spec("loop.lowAlarm").isDirty(setup, ""))
    }

    @Test
    fun alarmSwitchesFillOrClearTheirPointsFromTheFormRange() {
        val range = ctx(mapOf("loop.low" to "0", "loop.high" to "100"))
        // Switching the high alarm on fills in the 20 mA reading (100) and an 18 mA hysteresis:
        // 100 × (18 − 4) / 16 = 87.5. Switching it off blanks both fields.
        assertEquals(mapOf("loop.highAlarm" to "100", "loop.highHyst" to "87.5"), spec("loop.highAlarmOn").onToggle!!(true, range))
        assertEquals(mapOf("loop.highAlarm" to "", "loop.highHyst" to ""), spec("loop.highAlarmOn").onToggle!!(false, range))
        // No draft: the stored range -9.5..9.5 gives 4 mA and 6 mA readings.
        val stored = ctx(setup = LoggerSetup(loop1 = LoopSetup(low = -9.5, high = 9.5)), type = DeviceType.CDS554)
        // With no draft range, the stored loop1 range of CDS554 is used. 6 mA is −9.5 + 19 × 2 /
        // 16 = −7.125.
        assertEquals(mapOf("loop1.lowAlarm" to "-9.5", "loop1.lowHyst" to "-7.125"), spec("loop1.lowAlarmOn").onToggle!!(true, stored))
        // Readings are rounded to four decimals.
        val tiny = ctx(mapOf("loop.low" to "0", "loop.high" to "0.007"))
        // 18 mA on 0..0.007 is 0.007 × 14 / 16 = 0.006125, which shows as 0.0061.
        assertEquals("0.0061", spec("loop.highAlarmOn").onToggle!!(true, tiny)["loop.highHyst"])
    }

    @Test
    fun alarmFieldsShareOneSendGroupAndAreResentWhenTheRangeChanges() {
        // Each alarm switch shares a sendGroup with its own point and hysteresis. The high and low
        // groups differ, the same fields on loop1 form other groups, and range fields have no
        // group.
        val group = spec("loop.highAlarmOn").sendGroup
        assertEquals(group, spec("loop.highAlarm").sendGroup)
        assertEquals(group, spec("loop.highHyst").sendGroup)
        assertNotEquals(group, spec("loop.lowAlarm").sendGroup)
        assertNotEquals(group, spec("loop1.highAlarm").sendGroup)
        assertNull(spec("loop.low").sendGroup)

        val highOn = LoggerSetup(loop = LoopSetup(highAlarmMa = 16.8))
        // forceWhen marks a group to be resent. A draft change to the 20 mA reading forces the
        // high group, which is stored on (nonzero mA), but not the low group, which is stored off.
        assertTrue(spec("loop.highAlarmOn").forceWhen(ctx(mapOf("loop.high" to "50"), highOn)))
        assertFalse(spec("loop.lowAlarmOn").forceWhen(ctx(mapOf("loop.high" to "50"), highOn)))
        // A change to the units alone does not force the group.
        assertFalse(spec("loop.highAlarmOn").forceWhen(ctx(mapOf("loop.units" to "m"), highOn)))
        // A group switched on in the draft is forced by a change to the 4 mA reading, even though
        // it is stored off.
        assertTrue(spec("loop.lowAlarmOn").forceWhen(ctx(mapOf("loop.low" to "1", "loop.lowAlarmOn" to "ON"))))
    }

    @Test
    fun enablingAndGeneratorChoicesFollowTheForm() {
        // Alarm points are enabled only while their switch reads ON, and the default setup has the
        // switch off.
        assertFalse(spec("loop.highAlarm").enabledWhen(ctx()))
        assertTrue(spec("loop.highAlarm").enabledWhen(ctx(mapOf("loop.highAlarmOn" to "ON"))))
        // The delay is disabled when the generator mode is ON and enabled when it is LOOP.
        assertFalse(spec("loop.generatorDelay").enabledWhen(ctx(mapOf("loop.generatorMode" to "ON"))))
        assertTrue(spec("loop.generatorDelay").enabledWhen(ctx(mapOf("loop.generatorMode" to "LOOP"))))

        val mode = spec("loop.generatorMode")
        // options lists wire values per type. CDS546 lacks MODBUS, and loop1 on CDS554 offers
        // PULSE in place of LOOP and MODBUS.
        assertEquals(listOf("OFF", "ON", "LOOP", "MODBUS"), mode.options(DeviceType.CDS545).map { it.wire })
        assertEquals(listOf("OFF", "ON", "LOOP"), mode.options(DeviceType.CDS546).map { it.wire })
        assertEquals(listOf("OFF", "ON", "PULSE"), spec("loop1.generatorMode").options(DeviceType.CDS554).map { it.wire })
        // ON needs mains power on the form.
        assertEquals(setOf("ON"), mode.disabledOptions(ctx()))
        assertEquals(emptySet<String>(), mode.disabledOptions(ctx(mapOf("powerMode" to "MAINS"))))
    }

    @Test
    fun batteryPowerTurnsOffGeneratorsThatAreOn() {
        val on = LoggerSetup(
            powerMode = PowerMode.MAINS,
            loop = LoopSetup(generatorMode = "ON"),
            loop1 = LoopSetup(generatorMode = "ON"),
            loop2 = LoopSetup(generatorMode = "LOOP"),
        )
        // Applying BATTERY changes the power mode and turns each generator that is ON to OFF
        // across loop, loop1 and loop2. LOOP is left alone, and applying MAINS keeps ON.
        val battery = spec("powerMode").apply(on, "BATTERY", ctx(setup = on))
        assertEquals(PowerMode.BATTERY, battery.powerMode)
        assertEquals(listOf("OFF", "OFF", "LOOP"), listOf(battery.loop, battery.loop1, battery.loop2).map { it.generatorMode })
        assertEquals("ON", spec("powerMode").apply(on, "MAINS", ctx(setup = on)).loop.generatorMode)
    }

    @Test
    fun pulseCountsAreRecomputedFromTheFormReadingAndWeight() {
        val setup = LoggerSetup(pulse1 = PulseSetup(count = 100, weight = 0.1))
        // A new weight keeps the shown total (10.0): 10.0 / 0.5 = 20 pulses.
        assertEquals(PulseSetup(count = 20, weight = 0.5), spec("pulse1.weight").apply(setup, "0.5", ctx(setup = setup)).pulse1)
        val atHalf = LoggerSetup(pulse1 = PulseSetup(count = 0, weight = 0.5))
        // A reading is floor(reading / weight) pulses; a weight of 0 or less on the form counts as 1.
        assertEquals(21L, spec("pulse1.reading").apply(atHalf, "10.7", ctx(setup = atHalf)).pulse1.count)
        assertEquals(10L, spec("pulse1.reading").apply(atHalf, "10.7", ctx(mapOf("pulse1.weight" to "0"), atHalf)).pulse1.count)
    }

    @Test
    fun aReadingThatIsAWholeNumberOfWeightsKeepsEveryPulse() {
        // floor(0.3 / 0.1) is 3 pulses, but 0.3 / 0.1 is 2.9999999999999996 in doubles.
        val atTenth = LoggerSetup(pulse1 = PulseSetup(count = 0, weight = 0.1))
        // Expecting 3 requires the computation to absorb the rounding error, because a plain floor
        // of the double quotient gives 2.
        assertEquals(3L, spec("pulse1.reading").apply(atTenth, "0.3", ctx(setup = atTenth)).pulse1.count)
        // A new weight keeps the shown total: 0.3 at 0.05 is 6 pulses.
        val three = LoggerSetup(pulse1 = PulseSetup(count = 3, weight = 0.1))
        // The shown total is 3 × 0.1 = 0.3, and 0.3 at a weight of 0.05 must come to 6 pulses.
        assertEquals(6L, spec("pulse1.weight").apply(three, "0.05", ctx(setup = three)).pulse1.count)
    }

    @Test
    fun alarmPointsInsideTheRangeAreStoredAsMilliampsAndOffAlarmsAsZero() {
        // Only the high switch is on. 80 and 70 on 0..100 become 4 + 16 × 0.8 = 16.8 mA and 4 + 16
        // × 0.7 = 15.2 mA. The low group is off, so its entered 10 is stored as 0 mA.
        val loop = alarms("loop.highAlarmOn" to "ON", "loop.highAlarm" to "80", "loop.highHyst" to "70", "loop.lowAlarm" to "10")
        assertEquals(16.8, loop.highAlarmMa, 1e-9)
        assertEquals(15.2, loop.highHystMa, 1e-9)
        assertEquals(0.0 to 0.0, loop.lowAlarmMa to loop.lowHystMa)
    }

    @Test
    fun alarmPointsOutsideTheRangeFallBackToItsEnds() {
        // 120 and 110 lie above 100, so both high values go to 20 mA. −5 lies below 0 and goes to
        // 4 mA, and the low hysteresis of 100 is also stored at 4 mA, equal to the low alarm.
        val loop = alarms(
            "loop.highAlarmOn" to "ON", "loop.highAlarm" to "120", "loop.highHyst" to "110",
            "loop.lowAlarmOn" to "ON", "loop.lowAlarm" to "-5", "loop.lowHyst" to "100",
        )
        assertEquals(20.0 to 20.0, loop.highAlarmMa to loop.highHystMa)
        assertEquals(4.0 to 4.0, loop.lowAlarmMa to loop.lowHystMa)
    }

    @Test
    fun crossedAlarmsFallBackAndEachHysteresisStaysOnItsSide() {
        // The high alarm of 30 sits below the low alarm of 40, so the alarms fall back to the
        // range ends, 20 mA and 4 mA. The hysteresis values 20 and 50 are kept, as 7.2 and 12.0
        // mA.
        val crossed = alarms(
            "loop.highAlarmOn" to "ON", "loop.highAlarm" to "30", "loop.highHyst" to "20",
            "loop.lowAlarmOn" to "ON", "loop.lowAlarm" to "40", "loop.lowHyst" to "50",
        )
        assertEquals(20.0, crossed.highAlarmMa, 1e-9)
        assertEquals(7.2, crossed.highHystMa, 1e-9)
        assertEquals(4.0, crossed.lowAlarmMa, 1e-9)
        assertEquals(12.0, crossed.lowHystMa, 1e-9)
        // The high hysteresis of 30 (8.8 mA) lies below the low alarm of 40 (10.4 mA), so it is
        // stored at the high alarm's 16.8 mA instead. The low hysteresis of 45 is kept as 11.2 mA.
        val hystBelowLow = alarms(
            "loop.highAlarmOn" to "ON", "loop.highAlarm" to "80", "loop.highHyst" to "30",
            "loop.lowAlarmOn" to "ON", "loop.lowAlarm" to "40", "loop.lowHyst" to "45",
        )
        assertEquals(16.8, hystBelowLow.highHystMa, 1e-9)
        assertEquals(11.2, hystBelowLow.lowHystMa, 1e-9)
    }
}
