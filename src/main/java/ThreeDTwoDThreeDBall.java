import ddf.minim.AudioOutput;
import ddf.minim.Minim;
import ddf.minim.ugens.Oscil;
import ddf.minim.ugens.Waves;

import processing.core.PApplet;
import processing.core.PVector;
import processing.video.Capture;

/**
 * It is a simulation of 3D balls rolling on a 2D video plane, spit back out into a 3D scene
 */

public class ThreeDTwoDThreeDBall extends PApplet {

  Minim minim;
  AudioOutput out;
  Oscil wave;

  int black = color(0);
  int white = color(255);

  int rows = 64; // number of rows in plaid
  int cols = 64; // number of cols in plaid
  int numPixels;
  Capture video;
  int sz = 16; // size of cell in plaid

  float heightMap[][] = new float[rows][cols]; // store current heights

  PVector ballPos = new PVector(round(random(rows)), round(random(cols)), 0);
  PVector cameraPos = new PVector(1000, 1000, 1000);

  int numBalls = 10;

  Ball balls[] = new Ball[numBalls];

  Ball leader;


  public void settings() {
    size(1024, 576, P3D);
  }

  public void setup() {

    video = new Capture(this, rows, cols);
    video.start();
    numPixels = video.width * video.height;
    smooth();


    createSound();//make some noise




    for (int i = 0; i < numBalls; i++) {
      Ball b;

      if (i == 0) { //always reset ball 0's color to red
        int c = color(255,0,0);
        b = new Ball(round(random(rows-1)), round(random(cols-1)), sz, sz*2, c, true);//only this one is the leader
        leader = b;
      } else {
        int c = color(0, 0, 127 + random(128)); //make the rest some shade of blue
        b = new Ball(round(random(rows-1)), round(random(cols-1)), sz, sz*2, c, false);//set followers to false
      }

      balls[i] = b;  //put it in the array!
    }

    surface.setTitle("3D2D3DBall");
  }


  public void draw() {
    background(0);
    noStroke();
    if ( video.available()) {
      video.read();
      video.loadPixels();
    } // the scene is drawn every frame, from the camera's last picture

    int cnt = 0;

    fill(255);
    directionalLight(126, 126, 126, 0, 0, -1);
    ambientLight(102, 102, 102);

    // cameraPos might be more interesting controlled with random targets etc
    cameraPos.x = mouseX*2-512; //to make the whole camera only move within half of the canvas
    cameraPos.y = mouseY*2+256; // same as prev
    cameraPos.z = 1200; // keep Z pretty stable
    camera(cameraPos.x, cameraPos.y, cameraPos.z, (rows/2)*sz, (cols/2)*sz, 256, 0, 1, 0); // last three are the up vector, assuming y down


    for (int y = 0; y < cols; y++) { // loops scan the size of video
      for (int x = 0; x < rows; x++) {
        // Mirrors the image horizontally: x = 0 reads the rightmost camera column. This needs the
        // frame to be at least rows wide and cols high.
        int loc =(video.width - x-1) + y*video.width; // video loc
        float hei = 255-brightness(video.pixels[loc]); // get height from brightness inverted so it will make _high peaks_ where pixels are dark

        heightMap[x][y] = hei; // store in array for the balls to notice

        // video needs to be inverted in X so the world react is swapped, so take rows right to left
        pushMatrix(); // save the current transform
        fill(hei);
        translate(x*sz, y*sz, hei); //move nested origin and moves sz r/c and elev from video height
        // sz*sz*hei has the effect of scaling it quite big on X and Y, so your grid becomes huge if you use it as the first two paremeters
        box(sz, sz, hei*2.0f); // scale the boxes to make them look nice and blocky
        popMatrix(); // restore the transform
        cnt++;
      }
    }

    // Ball 0 is the leader and is updated first, so followers chase its position from this frame.
    for (int i = 0; i < numBalls; i++) {
      Ball b = balls[i]; //grab op ball
      b.update(); // update sim
      if (!b.isLeader) b.follow(); // followers chase the leader
      b.display(); // display the ball
    }
  }






  public void createSound() {
    //make a sound
    minim = new Minim(this);
    out = minim.getLineOut();
    wave = new Oscil( 440, 0.5f, Waves.SINE );
    wave.patch(out);
  }

  public void setSoundProperties( float thisAmp, float thisFreq ) {
    wave.setAmplitude(thisAmp);
    wave.setFrequency(thisFreq );
  }



  public void reset() {
    for (int i = 0; i < numBalls; i++) {
      Ball b = balls[i];
      b.row = round(random(rows-1));
      b.col = round(random(cols-1));
    }
  }



  public void keyPressed() {

    if (key == ' ') {

      reset();
    }
  }





  public class Ball {
    PVector location = new PVector(0, 0, 0);
    float radius;
    int row, col;
    int plaidSize;
    float hei;
    int c;
    Boolean isLeader;
    float thresh;

    Ball( int _row, int _col, //row and column positions on plaid
      int _plaidSize, //size of plaid
      float tempradius, //radius of ball
      int theColor, //color of ball
      Boolean _isLeader) { //if the ball is the leader
      radius = tempradius;
      row = _row;
      col = _col;
      plaidSize = _plaidSize;
      c = theColor;
      isLeader = _isLeader;
      thresh = random(5, 20);
    }

    public void update() { // Updating ball location: this could be more reactive to speed, height etc
      int tempCol = col;
      int tempRow = row;


      // Edge cells jump to the opposite side before any neighbour lookup, so col+1 and col-1
      // always stay inside heightMap.
      if (col >= rows-1) { // constant torus
        tempCol = 1;
      } else if (col <= 0) {
        tempCol = rows-2;
      } else if (abs(heightMap[tempCol+1][tempRow]) - abs(heightMap[tempCol-1][tempRow]) > thresh || abs(heightMap[tempCol-1][tempRow]) - abs(heightMap[tempCol+1][tempRow]) > thresh) {
        if (heightMap[col+1][row] > heightMap[col-1][row]) {
          tempCol--;
        } else {
          tempCol++;
        }
      }

      // This uses tempCol, so the row test reads the column the ball has just moved to.
      if (row >= cols-1) {
        tempRow = 1;
      } else if (row <= 0) {
        tempRow = cols-2;
      } else if (abs(heightMap[tempCol][tempRow+1]) - abs(heightMap[tempCol][tempRow-1]) > thresh || abs(heightMap[tempCol][tempRow-1]) - abs(heightMap[tempCol][tempRow+1]) > thresh) {
        // all of the if statements above could be collapsed but this is easier to read
        if (heightMap[tempCol][row+1] > heightMap[tempCol][row-1]) {
          tempRow--;
        } else {
          tempRow++;
        }
      }

      col = tempCol;
      row = tempRow;
      hei = heightMap[col][row];
    }

    public void display() {
      // Every ball sets the same oscillator, so the last ball in the array sets the pitch each
      // frame. hei 0 to 255 gives 20 to 530 Hz.
      setSoundProperties(0.5f, hei*2 + 20);
      pushMatrix(); // save the current transform

      // Centres the ball on its cell (col 3 gives x = 56) and rests it on the box top at 2*hei.
      translate( col*plaidSize+plaidSize/2, row*plaidSize+plaidSize/2, hei*2+radius);
      fill(c);
      sphere(radius);
      stroke(c,64);
      noStroke();

      popMatrix(); // restore the transform
    }

    public void follow() {
      float pursuitVector = 5;
      int leaderRow = leader.row;
      int leaderCol = leader.col;

      if (row < leaderRow) {
        // A follower takes a step toward the leader only if the climb is less than pursuitVector.
        // It never goes past the leader's row or column, so neighbour reads stay in range.
        if ((heightMap[col][row+1]-heightMap[col][row]) < pursuitVector) {
          row++;
        }
      } else if (row > leaderRow) {
        if ((heightMap[col][row-1]-heightMap[col][row]) < pursuitVector ) {
          row--;
        }
      }

      if (col < leaderCol) {
        if ((heightMap[col+1][row]-heightMap[col][row]) < pursuitVector ) {
          col++;
        }
      } else if (col > leaderCol) {
        if ((heightMap[col-1][row]-heightMap[col][row]) < pursuitVector) {
          col--;
        }
      }
    }
  }

   public static void main(String[] args) {
    String[] processingArgs = { "ThreeDTwoDThreeDBall" };
    if (args != null) {
      PApplet.main(concat(processingArgs, args));
    } else {
      PApplet.main(processingArgs);
    }
  }
}
