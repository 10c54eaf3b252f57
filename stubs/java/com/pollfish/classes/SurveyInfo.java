// Stand-in for the Pollfish SDK, which can't be had here: a survey's details (none known here).
package com.pollfish.classes;

public class SurveyInfo {}
